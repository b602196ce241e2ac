/*
 * Saved articles are JSON text files in app-private storage, named from the server and nid. A
 * server's saved-article map gains an entry only after a successful write and loses it only after
 * the file is deleted. Loading parses the file into a Section and also puts the details into that
 * server's in-memory collection.
 */
package com.dranelia.articlesreader.storage;

import android.content.Context;

import com.dranelia.articlesreader.model.Section;
import com.dranelia.articlesreader.app.ReaderApp;
import com.dranelia.articlesreader.config.ServerSettings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saved articles are stored as one private file per server and article id, and a server's
 * saved-article map records which ones exist.
 */
public class ArticleStorage {

	/**
	 * For example, server news and nid 42 give news_42.article.
	 */
	public static String articleFileName(String sourceName, int nid) {
		return sourceName + "_" + String.valueOf(nid) + ".article";
	}

	/**
	 * readLine drops line breaks, so the lines are joined with no separator; writeArticleJson
	 * writes a single toString line. Returns null when the file is missing or its JSON does not
	 * parse.
	 */
	public static JSONObject readArticleJson(Context context, String fileName) {
		InputStreamReader stream = null;
		BufferedReader reader = null;
		FileInputStream fileInputStream = null;
		
		try {
			StringBuilder builder = new StringBuilder();
			fileInputStream = context.openFileInput(fileName);
			stream = new InputStreamReader(fileInputStream);
			reader = new BufferedReader(stream);
			String row = null;
			while ((row = reader.readLine()) != null) {
				builder.append(row);
			}
			return new JSONObject(builder.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) reader.close();
				if (stream != null) stream.close();
				if (fileInputStream != null) fileInputStream.close();				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Checks only the server's saved-article map, not the file itself, so a file deleted outside
	 * deleteArticle still counts as saved.
	 */
	public static boolean isSaved(ReaderApp app, String server, int nid) {
		// Checks only the map, not the file.
		return app.getServer(server).getSavedArticles().containsKey(nid);
	}

	private static boolean writeArticleJson(ReaderApp app, JSONObject article,
			String fileName) {
		boolean success = false;
		BufferedOutputStream bufferedStream = null;
		PrintWriter writer = null;
		FileOutputStream stream = null;
		
		try {
			// MODE_PRIVATE replaces any existing file with the same name.
			stream = app.openFileOutput(fileName, Context.MODE_PRIVATE);
			bufferedStream = new BufferedOutputStream(stream);
			writer = new PrintWriter(bufferedStream);
			writer.write(article.toString());
			// PrintWriter hides write errors, so success is whether its flush in checkError
			// met none.
			success = !writer.checkError();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) writer.close();
				if (bufferedStream != null) bufferedStream.close();
				if (stream != null) stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Returns null when the file cannot be read; JSONException comes from the Section constructor.
	 */
	public static Section loadArticle(ReaderApp app, String sourceName, int nid) throws JSONException {
		ServerSettings server = app.getServer(sourceName);
		Section article = null;
		JSONObject articleJson = readArticleJson(app,
				articleFileName(sourceName, nid));
		if (articleJson != null) {
			article = new Section(articleJson);
			// Puts the details into the memory collection, so the next getDetails for this nid
			// does not need the file.
			server.getArticles().putDetails(articleJson, article, nid);
		}
		return article;
	}

	/**
	 * @return true if the article was saved.
	 */
	public static boolean saveArticle(ReaderApp app, String sourceName, int nid) {
		boolean saved = false;
		// The JSON comes from the app's current collection. The result is false when that
		// collection has no JSON for nid or the write fails, and in both cases the map is left
		// unchanged.
		JSONObject articleJson = app.getCurrentArticles().getJson(nid);
		if (articleJson != null) {
			if (writeArticleJson(app, articleJson,
					articleFileName(sourceName, nid))) {
				ServerSettings server = app.getServer(sourceName);
				server.addSavedArticle(nid);
				saved = true;
			} 
		} 
		return saved;
	}

	/**
	 * Scans the files directory for an exact name match and returns null when there is none.
	 */
	private static File findFile(Context context, String fileName) {
		File filesDir = context.getFilesDir();
		File[] files = filesDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().equals(fileName)) {
				return files[i];
			}
		}
		return null;
	}

	public static boolean deleteArticle(ReaderApp app, String server, int nid) {
		boolean success = false;
		File file = findFile(app, articleFileName(server, nid));
		// If the file is already gone, this returns false and the map entry stays, so isSaved
		// still reports the article as saved.
		if (file != null && file.delete()) {
			app.getServer(server).removeSavedArticle(nid);
			success = true;
		}
		return success;
	}
}
