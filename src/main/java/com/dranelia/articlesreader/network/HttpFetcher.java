/*
 * Performs plain HTTP GET requests and returns the body as a string, or null on failure.
 * readStream reads line by line with the platform default charset, ends every line with "\n" and
 * closes the stream.
 */
package com.dranelia.articlesreader.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFetcher {

    /**
     *
     * @param stream input stream to read from
     * @return string read from stream, or null when the read fails partway
     */
    private static String readStream(InputStream stream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        String content;

        try {
            try {
                // Every line gets "\n", so a body "a\r\nb" becomes "a\nb\n".
                while ((content = reader.readLine()) != null) {
                    builder.append(content + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return builder.toString();
    }

    /**
     * Returns null for any exception, including a malformed URL, a failed connection or an HTTP
     * error status, for which HttpURLConnection's getInputStream throws.
     */
    public static String fetchText(String urlString) {
        String response = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.getInputStream();
            InputStream stream = urlConnection.getInputStream();
            response = readStream(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }
}
