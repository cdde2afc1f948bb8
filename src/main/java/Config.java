/**
 * Holds process-wide settings as package-visible mutable statics with no accessors, so any
 * assignment is seen by every reader. Defaults are fixed at class initialization: frameSkip 2,
 * retryCount 0, level 1, touch mode off.
 */
final class Config {

    static boolean optionA = false;
    static boolean optionB = false;
    static boolean optionC = true;
    static int frameSkip = 2;
    static boolean optionE = false;
    static int retryCount = 0;
    static boolean optionG = true;
    static boolean optionH = false;
    static boolean optionI = true;
    static int level = 1;
    static boolean optionK = false;
    static boolean optionL = true;
    static boolean optionM = false;
    static boolean optionN = true;
    static boolean optionO = false;
    static boolean optionP = false;
    static boolean optionQ = false;
    static boolean optionR = true;
    static boolean optionS = true;
    static boolean touchMode = false;

}
