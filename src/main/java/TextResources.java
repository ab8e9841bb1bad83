/*
 * Singleton that loads two bundled resources and turns each into text through decode. readResource
 * maps every byte to one char and yields an empty string if openResource returns null or reading
 * throws. Both it and decode print their strings to standard output.
 */
import java.io.InputStream;

public final class TextResources {

    private static TextResources instance = new TextResources();

    private TextResources() {
    }

    public static final TextResources getInstance() {
        return instance;
    }

    public final String loadTextB() {
        String string = this.readResource("/b.b");
        return this.decode(string);
    }

    public final String loadTextC() {
        String string = this.readResource("/q.q");
        return this.decode(string);
    }

    // keeps the first two hex digits of every four, then halves each byte value
    private String decode(String string) {
        StringBuffer stringBuffer = new StringBuffer();
        String string2 = null;
        // arrn holds half the input length, which matches the kept-digit string when the input
        // length is a multiple of 4, so each pair of kept digits gives one char.
        int[] arrn = new int[string.length() >> 1];
        for (int i = 0; i < string.length(); i += 4) {
            stringBuffer.append(string.substring(i, i + 2));
        }
        string2 = stringBuffer.toString();
        stringBuffer.delete(0, stringBuffer.length());
        System.out.println(string2);
        for (int i = 0; i < arrn.length; i += 2) {
            String string3 = string2.substring(i, i + 2);
            // For example, the kept pair 82 is 130 in hex, which halves to 65, the char A.
            arrn[i / 2] = Integer.valueOf(string3, 16).intValue() >> 1;
            stringBuffer.append((char)arrn[i / 2]);
        }
        string2 = stringBuffer.toString();
        System.out.println(string2);
        return string2;
    }

    private String readResource(String string) {
        StringBuffer stringBuffer = new StringBuffer();
        InputStream inputStream = null;
        try {
            inputStream = GameCanvas2.openResource(this.getClass(), string);
            if (inputStream != null) {
                // Bytes become chars one to one, with no charset decoding.
                for (int i = inputStream.read(); i != -1; i = inputStream.read()) {
                    stringBuffer.append((char)i);
                }
            }
        }
        catch (Exception exception) {
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            }
            catch (Exception exception) {}
        }
        String string2 = stringBuffer.toString();
        System.out.println(string2);
        return string2;
    }
}
