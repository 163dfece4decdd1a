package app.roon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.torlalor.itroxs.RoonExtService;
import com.torlalor.itroxs.SocketMessageIn;
import com.torlalor.itroxs.SocketMessageOut;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import util.log.LogUtils;

/**
 * Connects to the preferred host and port (8090 by default) and holds the connection until it
 * closes. Afterwards it posts OnDisconnectedTask to the main thread.
 */
public class WebSocketThread extends Thread
{
    /**
     * The client of one connection. It keeps its thread and posts what the socket reports to the
     * main thread; on close the code and reason are kept in the thread's closeCode and
     * closeReason.
     */
    public static class Listener extends WebSocketClient
    {
        public final WebSocketThread thread;

        public Listener(URI uri, WebSocketThread thread)
        {
            super(uri);
            this.thread = thread;
        }

        @Override
        public void onOpen(ServerHandshake handshake)
        {
            new Handler(Looper.getMainLooper()).post(new OnConnectedTask(this));
        }

        @Override
        public void onMessage(String message)
        {
            SocketMessageIn msgIn = new Gson().fromJson(message, SocketMessageIn.class);
            new Handler(Looper.getMainLooper()).post(new OnMessageTask(this, msgIn));
        }

        @Override
        public void onClose(int code, String reason, boolean remote)
        {
            thread.closeCode = code;
            thread.closeReason = reason;
        }

        @Override
        public void onError(Exception e)
        {
            AppLog.log("RoonWebSocketThread", LogUtils.startBuilder("WS: onError: ").append(e.getMessage()).toString());
        }
    }

	public Context context;
    public RoonExtService service;
    public WebSocketClient socket;
    public Thread timeoutThread = null;

    public boolean connected = false;
    public int closeCode = 0;
    public String closeReason = "";
    public boolean testConnection = false;

    public final Object lock = new Object();

    /**
     * With close_after_connect false, this blocks until the socket closes. Returns whether the
     * connect call reported success.
     */
    public boolean connect(boolean close_after_connect, long timeout)
    {
        boolean opened = false;
        boolean keep_connection = ! close_after_connect;
        AppLog.log("RoonWebSocketThread", "close_after_connect = " + close_after_connect);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String host_name = prefs.getString("pref_key_host_name", "");
        String port = prefs.getString("pref_key_host_port", "8090");
        try
        {
            Thread thread = Thread.currentThread();
            URI uri = new URI("ws://" + host_name + ":" + port);
            socket = new Listener(uri, this);
            // Unless testing the connection, a CancelThreadTask is started with the timeout and this
            // thread. It is interrupted as soon as socket.connectBlocking() returns.
            if (! testConnection)
            {
                timeoutThread = new Thread(new CancelThreadTask(this, timeout, thread));
                timeoutThread.start();
            }
            try
            {
                // An interrupt here leaves opened false, which takes the closing branch.
                opened = socket.connectBlocking();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            if (timeoutThread != null) {timeoutThread.interrupt();}

            AppLog.log("RoonWebSocketThread", "WS: connected = " + opened);
            if (opened && keep_connection)
            {
                connected = true;
                // poll until the socket reports it is closed
                while (true)
                {
                    // Polled every 3 s, so a closed socket is noticed up to 3 s late. Interrupts
                    // don't end the loop.
                    boolean closed = socket.getReadyState() == ReadyState.CLOSED;
                    if (closed) {break;}
                    try
                    {
                        Thread.sleep(3000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Nulling the socket under lock means send and close on other threads see null,
                // never a socket being torn down.
                synchronized (lock)
                {
                    socket.close();
                    socket = null;
                }
            }
            else
            {
                synchronized (lock)
                {
                    socket.close();
                    socket = null;
                }
            }
        }
        catch (URISyntaxException e)
        {
            // A malformed URI is reported like any other failed connect, with its message as reason.
            e.printStackTrace();
            closeReason = e.getMessage();
        }
        // Posted after every branch, so a failed connect is also reported as a disconnect.
        if (service != null)
        {
            new Handler(Looper.getMainLooper()).post(new OnDisconnectedTask(this));
        }
        AppLog.log("RoonWebSocketThread", "done");
        return opened;
    }

    public void close()
    {
        synchronized(lock)
        {
            if (socket != null) {socket.close();}
        }
    }

    public void send(SocketMessageOut message)
    {
        synchronized(lock)
        {
            if (socket != null)
            {
                Gson gson = new Gson();
                String jsonStr = gson.toJson(message);
                AppLog.log("RoonWebSocketThread", "send: " + jsonStr);
                try
                {
                    // On a WebsocketNotConnectedException, close() takes lock again. Java
                    // monitors are reentrant, so this thread doesn't block itself.
                    socket.send(jsonStr);
                }
                catch (WebsocketNotConnectedException e)
                {
                    close();
                }
            }
        }
    }

    public WebSocketThread(Context context, RoonExtService service, boolean testConnection)
	{
        this.context = context;
        this.service = service;
        this.testConnection = testConnection;
	}

    @Override
    public void run()
    {
        // Keeps the connection open, with a 2500 ms timeout for the connect attempt.
        connect(false, 2500);
    }
}
