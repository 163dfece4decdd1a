package a.m.b;

/**
 * Stands in for a.m.b.v, an obfuscated library class that no served library offers under a public
 * name. Only LogUtils.appendTagValue names it, and nothing calls that; y() is the one member it
 * uses, the text it appends.
 */
public abstract class v
{
    public abstract String y();
}
