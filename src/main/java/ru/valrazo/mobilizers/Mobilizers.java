/*
 * Lists the mobilizer choices. parse maps unknown names, and null, to INSTAPAPER, because
 * valueOf's exceptions are caught. get returns a new mobilizer instance on each call, and its
 * default case also falls back to Instapaper.
 */
package ru.valrazo.mobilizers;

public enum Mobilizers {
    GOOGLE,INSTAPAPER,ORIGINAL, READABILITY;

    public static Mobilizers parse(String s) {
        Mobilizers mob;
        try {
            mob = valueOf(s);
        } catch (Exception e) {
            mob = INSTAPAPER;
        }
        return mob;
    }

    public static Mobilizer get(Mobilizers type) {
        Mobilizer mobilizer;
        switch(type) {
            case GOOGLE:
                mobilizer = new GoogleMobilizer();
                break;
            case INSTAPAPER:
                mobilizer = new InstapaperMobilizer();
                break;
            case ORIGINAL:
                mobilizer = new OriginalMobilizer();
                break;
            case READABILITY:
                mobilizer = new ReadabilityMobilizer();
                break;
            default:
                mobilizer = new InstapaperMobilizer();
                break;
        }
        return mobilizer;
    }
}
