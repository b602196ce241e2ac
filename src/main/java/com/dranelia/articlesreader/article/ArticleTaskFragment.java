/*
 * Runs article save and delete jobs off the main thread with AsyncTask and reports each job's
 * progress to a callback registered under the article's index. saveArticle and deleteArticle first
 * register the caller's callback and then start a task. The task calls the started hook in
 * onPreExecute and does the ArticleStorage work in doInBackground. In onPostExecute it clears the
 * shared busy flag, shows a toast, removes the callback and delivers the result. Only one job of
 * either kind runs at a time, and a request made while busy is dropped.
 */
package com.dranelia.articlesreader.article;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.dranelia.articlesreader.app.ReaderApp;
import com.dranelia.articlesreader.storage.ArticleStorage;
import com.dranelia.cdrdiit.R;

import java.util.HashMap;

public class ArticleTaskFragment extends Fragment
{
    /**
     * Shared by both task kinds: set when a job starts and cleared in onPostExecute on the main
     * thread, so a save and a delete never run together.
     */
    private boolean busy = false;
    /**
     * Keyed by article index, so registering twice for one index keeps only the latest callback;
     * an entry stays until a task for that index finishes or unregisterCallback removes it.
     */
    private HashMap<Integer,TaskCallbacks> callbacks = new HashMap<Integer,TaskCallbacks>();

    public static ArticleTaskFragment newInstance(){return new ArticleTaskFragment();}

    private TaskCallbacks getCallback(int id) {return callbacks.get(id);}

    public void registerCallback(int id, TaskCallbacks callback){callbacks.put(id,callback);}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its busy flag and callback map, across configuration changes,
        // so a running task still finds them when it finishes and a recreated host can re-register
        // under the same index.
        setRetainInstance(true);
    }

    public void saveArticle(TaskCallbacks callback, ReaderApp app, String server, int index)
    {
        // While busy the call returns without registering the callback, so that caller gets
        // neither a started nor a finished event.
        if(!busy)
        {
            busy = true;
            // Registered before execute() so that onPreExecute, which runs first on the main
            // thread, finds it and can call onSaveStarted.
            registerCallback(index, callback);
            new SaveArticleTask(app, server, index).execute();
        }
    }

    public void unregisterCallback(int id){callbacks.remove(id);}

    public void deleteArticle(TaskCallbacks callback, ReaderApp app, String server, int index)
    {
        if(!busy)
        {
            busy = true;
            registerCallback(index, callback);
            new DeleteArticleTask(app, server, index).execute();
        }
    }

    public class SaveArticleTask extends AsyncTask<Void, Void, Boolean>
    {
        private final ReaderApp app;
        private final String server;
        private final int articleIndex;

        public SaveArticleTask(ReaderApp app, String server, int articleIndex)
        {
            this.app = app;
            this.server = server;
            this.articleIndex = articleIndex;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Runs on a worker thread; the Boolean it returns is handed to onPostExecute on the
            // main thread.
            return ArticleStorage.saveArticle(app, server, articleIndex);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            // Cleared before the callback is delivered, so the callback can start the next save or
            // delete straight away.
            busy = false;

            if(result) Toast.makeText(app,R.string.article_saved,Toast.LENGTH_SHORT).show();
            else Toast.makeText(app,R.string.error_saving_article,Toast.LENGTH_SHORT).show();

            // The callback is removed before it is delivered, so one that it registers for a new
            // task on the same index stays. A later task for the same index needs a new
            // registerCallback.
            TaskCallbacks cb = getCallback(articleIndex);
            if(cb!=null)
            {
                unregisterCallback(articleIndex);
                cb.onSaveFinished(result);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            TaskCallbacks cb = getCallback(articleIndex);
            if(cb!=null) cb.onSaveStarted();
        }
    }

    /**
     * Same flow as SaveArticleTask, but it calls ArticleStorage.deleteArticle and the delete
     * hooks.
     */
    private class DeleteArticleTask extends AsyncTask<Void, Void, Boolean>
    {
        private final ReaderApp app;
        private final String server;
        private final int articleIndex;

        public DeleteArticleTask(ReaderApp app, String server, int articleIndex)
        {
            this.app = app;
            this.server = server;
            this.articleIndex = articleIndex;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            return ArticleStorage.deleteArticle(app, server, articleIndex);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            busy = false;

            if (result) Toast.makeText(app, R.string.article_deleted, Toast.LENGTH_SHORT).show();
            else Toast.makeText(app, R.string.error_deleting_article, Toast.LENGTH_SHORT).show();

            TaskCallbacks cb = getCallback(articleIndex);
            if (cb != null)
            {
                unregisterCallback(articleIndex);
                cb.onDeleteFinished(result);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            TaskCallbacks cb = getCallback(articleIndex);
            if (cb != null) cb.onDeleteStarted();
        }
    }

    /**
     * Every method is called on the main thread, from a task's onPreExecute or onPostExecute.
     */
    public interface TaskCallbacks
    {
        public void onSaveStarted();

        public void onSaveFinished(boolean result);

        public void onDeleteStarted();

        public void onDeleteFinished(boolean result);
    }
}
