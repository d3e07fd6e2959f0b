package norsavo;

import java.io.OutputStream;
import java.util.Arrays;

public class Main {

    public static void main(String[] args) {

        OutputStream outputStream = null;

        byte[] data = null;

        data= outputStream.toString().getBytes();

        // Prints the bytes as a bracketed, comma-separated list of values.
        System.out.println(Arrays.toString(data));

    }
}
