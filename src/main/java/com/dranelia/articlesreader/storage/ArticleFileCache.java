package com.dranelia.articlesreader.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dranelia.articlesreader.app.ReaderApp;
import com.dranelia.articlesreader.model.Article;
import com.dranelia.articlesreader.network.ArticleSync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides a means for persisting article information,like article details,
 * to disk as files.
 */
public class ArticleFileCache {

    /**
     * Three days in milliseconds, which is 259,200,000.
     */
    private static final long MAX_AGE = TimeUnit.MILLISECONDS.convert(3, TimeUnit.DAYS);

    /**
     * Returns the name of a cached list file.
     *
     * @return the name of a file containing some articles.
     */
    public static String listFileName(int page, String serverName) {
        // For example, page 1 gives "articles_list_1_<server>.tmp". deleteListFiles relies on the
        // "articles_list" prefix, and cleanOldFiles relies on the server name plus ".tmp" ending.
        return "articles_list_" + String.valueOf(page) + "_" + serverName + ".tmp";
    }

    /**
     * Deletes files created with listFileName.
     *
     * @param context the application.
     * @param serverName the name that identifies a related server.
     */
    public static void deleteListFiles(ReaderApp context, String serverName) {

        File cacheDir = context.getCacheDir();
        File[] cacheContents = cacheDir.listFiles();

        for (File file : cacheContents) {
            // Only this server's list files match. Article and thumbnail files of the same server
            // are kept.
            if (file.getName().startsWith("articles_list")
                    && file.getName().endsWith(serverName + ".tmp")) {
                file.delete();
            }
        }
    }

    /**
     * Saves a bitmap of an article image as a thumbnail.
     *
     * @param context  the application.
     * @param serverName  the name of the server related to the article image.
     * @param bitmap  the bitmap to be saved.
     * @param articleId the id of the related article.
     */
    public static void saveThumbnail(ReaderApp context, String serverName, Bitmap bitmap, int articleId) {

        String fileName = thumbFileName(articleId, serverName);
        File cacheDir = context.getCacheDir();
        File thumb = new File(cacheDir, fileName);
        FileOutputStream outStream = null;

        try {
            outStream = new FileOutputStream(thumb);
            // PNG is lossless, so the quality value 70 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 70, outStream);
        } catch (FileNotFoundException ex) {
            // Failures are only logged; the caller gets no result to check.
            ex.printStackTrace();
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes all cache files older than MAX_AGE.
     *
     * @param context the application.
     * @return boolean, true if all files were deleted.
     */
    public static boolean cleanOldFiles(ReaderApp context) {

        File cacheDir = context.getCacheDir();
        File[] cacheContents = cacheDir.listFiles();
        long now = System.currentTimeMillis();
        boolean deletedAll = true;

        for (File file : cacheContents) {
            // Only files ending in a known server name plus ".tmp" are considered, so other files
            // in the cache directory are never deleted here.
            if (matchesCacheSuffix(file.getName())) {
                // A file with a modification time in the future gives a negative age and is kept.
                long diff = now - file.lastModified();
                if (diff > MAX_AGE) {
                    // delete() comes first so it still runs after an earlier failure. With the
                    // operands swapped, short-circuiting would skip every later delete.
                    deletedAll = file.delete() && deletedAll;
                }
            }
        }
        return deletedAll;
    }

    /**
     * Loads a cached list of articles into the application.
     *
     * @return true if the articles were loaded, false on error.
     */
    public static boolean loadArticleList(ReaderApp app, String serverName, int page) {

        boolean populated = false;
        File cacheDir = app.getCacheDir();
        String fileName = listFileName(page, serverName);

        File listFile = new File(cacheDir, fileName);
        StringBuilder jsonStringBuilder = new StringBuilder();

        FileReader fileReader = null;
        BufferedReader reader = null;
        String nextLine;

        try {

            fileReader = new FileReader(listFile);
            reader = new BufferedReader(fileReader);

            // Line breaks are dropped when joining; saveArticleList writes the array on one line.
            while ((nextLine = reader.readLine()) != null) {
                jsonStringBuilder.append(nextLine);
            }
            String jsonString = jsonStringBuilder.toString();
            JSONArray articlesArray = new JSONArray(jsonString);
            List<Article> newList = ArticleSync.parseArticles(articlesArray);

            // If parsing gives null, nothing is added and the loaded page count stays the same.
            if (newList != null) {
                app.getArticles(serverName).addArticles(newList);
                // The page count is raised only after the page's articles have been added.
                app.incrementLoadedPages(serverName);
                populated = true;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                // Both readers are closed; closing the BufferedReader also closes the FileReader
                // it wraps.
                if (fileReader != null) {
                    fileReader.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return populated;
    }

    /**
     * Creates a new local file to store the list from a jsonArray of articles.
     *
     * @param context the application.
     * @param serverName the name that identifies a related server.
     * @param jsonArray the articles to be written to the file.
     * @param page special files are only created for the first few pages, not all.
     * @return true if the file was saved.
     */
    public static boolean saveArticleList( ReaderApp context
                                         , String serverName
                                         , JSONArray jsonArray
                                         , int page
                                         ) {
        boolean written = false;
        FileWriter writer = null;

        // Only pages up to 2 are written to disk. Later pages return false without creating a
        // file.
        if (page <= 2) {

            try {
                File cacheDir = context.getCacheDir();
                String fileName = listFileName(page, serverName);

                File tempFile = new File(cacheDir, fileName);

                writer = new FileWriter(tempFile);
                String jsonString = jsonArray.toString();
                writer.write(jsonString);
                written = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return written;
    }

    /**
     * Creates a local file to store an individual article.
     *
     * @param context the application.
     * @param serverName the name related to the server the article originated from.
     * @param articleJson the article rawData.
     * @param articleId the id of the relevant article.
     * @return  true if the article could be saved.
     */
    public static boolean saveArticle(ReaderApp context, String serverName, JSONObject articleJson, int articleId) {

        FileWriter writer = null;
        boolean saved = false;

        try {
            File cacheDir = context.getCacheDir();
            String fileName = articleFileName(articleId, serverName);

            File articleFile = new File(cacheDir, fileName);

            writer = new FileWriter(articleFile);

            String jsonString = articleJson.toString();
            writer.write(jsonString);
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return saved;
    }

    //check if a file is for caching
    private static boolean matchesCacheSuffix(String fileName) {
        boolean suffix = false;
        String[] names = ReaderApp.getServerNames();
        for (int i = 0; i < names.length; i++) {
            if (fileName.endsWith(names[i] + ".tmp")) {
                suffix = true;
                break;
            }
        }
        return suffix;
    }

    /**
     * Returns the name of a cached article file.
     *
     * @return the name of some file containing an article.
     */
    public static String articleFileName(int articleId, String serverName) {
        // For example, id 42 gives "article_42_<server>.tmp". The server name must stay last so
        // cleanOldFiles can recognise the file.
        return "article_" + String.valueOf(articleId) + "_" + serverName + ".tmp";
    }

    /**
     * Gets an article from a locally saved file.
     *
     * @param context the application.
     * @param serverName the name that identifies a related server.
     * @param articleId the id of the relevant article.
     * @return the article rawData, will be null on error.
     */
    public static JSONObject loadArticle(ReaderApp context, String serverName, int articleId) {

        File cacheDir = context.getCacheDir();
        String fileName = articleFileName(articleId, serverName);

        File articleFile = new File(cacheDir, fileName);

        StringBuilder jsonStringBuilder = new StringBuilder();
        FileReader fileReader = null;
        BufferedReader reader = null;
        JSONObject articleJson = null;

        try {
            fileReader = new FileReader(articleFile);
            reader = new BufferedReader(fileReader);
            String nextLine;
            while ((nextLine = reader.readLine()) != null) {
                jsonStringBuilder.append(nextLine);
            }
            String jsonString = jsonStringBuilder.toString();
            // Throws JSONException unless the whole file is a single JSON object.
            articleJson = new JSONObject(jsonString);

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {

            try {

                if (fileReader != null) {
                    fileReader.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Null when the file is missing, cannot be read, or does not hold a JSON object.
        return articleJson;
    }

    /**
     * Loads the cached thumbnail of an article.
     *
     * @param context the application.
     * @param serverName the name that identifies a related server.
     * @param articleId the id of the relevant article.
     * @return the articles thumbnail as a bitmap.
     */
    public static Bitmap loadThumbnail(ReaderApp context, String serverName, int articleId) {

        String fileName = thumbFileName(articleId, serverName);
        File cacheDir = context.getCacheDir();

        File thumbFile = new File(cacheDir, fileName);
        String filePath = thumbFile.getPath();
        // Gives null when no thumbnail was saved or the file cannot be decoded.
        return BitmapFactory.decodeFile(filePath);
    }

    /**
     * Returns the name of a cached thumbnail file.
     *
     * @return the name of some file containing an article image.
     */
    public static String thumbFileName(int articleId, String serverName) {
        // Ends in the server name plus ".tmp", so cleanOldFiles removes old thumbnails too.
        return "thumb_" + String.valueOf(articleId) + "_" + serverName +  ".tmp";
    }
}
