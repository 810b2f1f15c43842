/**
 * Constants of the program.
 */
public class BpmConstants {
    /**
     * The folder of native libraries, beside the jar or the working folder.
     */
    public static final String LIB_DIR = "lib";
}
