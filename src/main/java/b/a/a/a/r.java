package b.a.a.a;

/** Shared result instances, each holding a response code. */
public final class r {
    public static final e a;
    public static final e b;
    public static final e c;
    public static final e d;
    public static final e e;
    public static final e f;
    public static final e g;
    public static final e h;
    public static final e i;
    public static final e j;
    public static final e k;
    public static final e l;
    public static final e m;
    public static final e n;

    static {
        e resultA = new e();
        resultA.a = 3;
        a = resultA;
        new e().a = 3;
        e resultB = new e();
        resultB.a = 3;
        b = resultB;
        e resultC = new e();
        resultC.a = 5;
        c = resultC;
        new e().a = 3;
        e resultD = new e();
        resultD.a = 5;
        d = resultD;
        e resultE = new e();
        resultE.a = 5;
        e = resultE;
        e resultF = new e();
        resultF.a = -2;
        f = resultF;
        e resultG = new e();
        resultG.a = -2;
        g = resultG;
        new e().a = -2;
        new e().a = 5;
        e resultH = new e();
        resultH.a = 6;
        h = resultH;
        new e().a = 4;
        new e().a = 5;
        new e().a = 5;
        e resultI = new e();
        resultI.a = 0;
        i = resultI;
        e resultJ = new e();
        resultJ.a = -1;
        j = resultJ;
        e resultK = new e();
        resultK.a = -3;
        k = resultK;
        e resultL = new e();
        resultL.a = -2;
        l = resultL;
        e resultM = new e();
        resultM.a = -2;
        m = resultM;
        e resultN = new e();
        resultN.a = -2;
        n = resultN;
        new e().a = 5;
    }
}
