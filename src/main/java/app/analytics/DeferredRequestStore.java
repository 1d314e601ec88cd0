/*
 * Holds request URLs that could not be sent, in memory and in a file in the app's files directory
 * where each entry ends with '#'. One scheduled worker thread does all file work: a loader started
 * by the constructor and by reload reads the file, appenders add single entries, and a delayed
 * saver rewrites the whole file from a snapshot. Until a load finishes, submitted requests wait in
 * a pending queue, and setQueueAndFlush moves them on. Senders poll entries from memory only, so
 * the file keeps them until the next save, or until a reload brings them back.
 */
package app.analytics;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps requests that could not be sent yet; they are stored in a file separated by '#'.
 */
public class DeferredRequestStore
{
    /**
     * Created lazily by getInstance; later callers get the same store, and the context they pass
     * is not used.
     */
    private static DeferredRequestStore instance;
    /**
     * Static monitor held by every file read, append and rewrite, so no two of them touch the file
     * at once.
     */
    private static final Object lock = new Object();
    private final String fileName = "deferred_requests";
    /**
     * Single worker thread, so loader, appender and saver tasks run one after another in
     * submission order. Appenders queued behind a loader run only after it has replaced the queue.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final File filesDir;
    /**
     * Receives requests submitted while loaded is false; it is emptied into the deferred queue and
     * the file when a load completes.
     */
    private final Queue<String> pendingQueue;
    /**
     * Replaced by each completed load, so entries polled from memory but still in the file come
     * back after a reload.
     */
    private Queue<String> deferredQueue;
    private volatile boolean loaded;
    private ScheduledFuture<?> saveFuture;

    public static DeferredRequestStore getInstance(Context context)
    {
        if( instance == null )
        {
            instance = new DeferredRequestStore( context );
        }
        return instance;
    }


    private DeferredRequestStore( Context context )
    {
        filesDir = context.getFilesDir();
        pendingQueue = new LinkedList<>();
        deferredQueue = new LinkedList<>();

        executor.submit( new QueueLoader( new File( filesDir, fileName ) ) );
    }

    public synchronized void submitRequest( String request )
    {
        // Until the file is loaded, requests are only kept in memory
        if( !loaded )
        {
            addPending( request );
        }
        else
        {
            // Once the queue holds more than 100 entries, a new request is dropped: it is neither
            // kept in memory nor written to the file.
            if( deferredQueue.size() > 100 )
            {
                return;
            }
            addDeferred( request );
            // The file write happens later on the worker thread and appends the entry with its '#'
            // terminator.
            executor.submit( new RequestAppender( request, new File( filesDir, fileName ) ) );
        }
    }

    private synchronized void addDeferred( String request )
    {
        deferredQueue.add( request );
    }

    private synchronized void addPending( String request )
    {
        pendingQueue.add( request );
    }

    public synchronized int getDeferredCount()
    {
        return deferredQueue.size();
    }

    public synchronized String pollDeferred()
    {
        return deferredQueue.poll();
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public synchronized void reload()
    {
        // Marking the store unloaded first sends new submissions to the pending queue until the
        // fresh load arrives. The loaded queue then replaces whatever is left in memory.
        loaded = false;
        executor.submit( new QueueLoader( new File( filesDir, fileName ) ) );
    }

    /**
     * Runs on the loader thread; pending requests join the loaded queue and are then appended to
     * the file in their original order. The store counts as loaded under the same lock, so no
     * request is left in the pending queue.
     */
    private synchronized void setQueueAndFlush(Queue<String> queue )
    {
        deferredQueue = queue;
        if( !pendingQueue.isEmpty() )
        {
            deferredQueue.addAll( pendingQueue );
            while( !pendingQueue.isEmpty() )
            {
                // Polling while submitting keeps the pending entries in order and leaves the
                // pending queue empty for the next load.
                executor.submit( new RequestAppender( pendingQueue.poll(), new File( filesDir, fileName ) ) );
            }
        }
        loaded = true;
    }

    public synchronized void scheduleSave()
    {
        // Debounces saves: a call made while an earlier save still waits cancels it, so only the
        // last snapshot is written. For example, calls at 0 s and 3 s give one write at about 8 s.
        // A save that is already running is not interrupted.
        if( saveFuture != null && !saveFuture.isDone() )
        {
            saveFuture.cancel( false );
        }

        // The queue is copied now, so the file later receives the entries in memory at this call,
        // not those present when the write runs.
        saveFuture = executor.schedule( new QueueSaver( new LinkedList<>( deferredQueue ), new File( filesDir, fileName ) ), 5, TimeUnit.SECONDS );
    }

    private static class RequestAppender implements Runnable
    {
        private final String request;
        private final File file;

        RequestAppender( String request, File file )
        {
            this.request = request;
            this.file = file;
        }

        @Override
        public void run()
        {
            appendRequest( request );
        }

        private void appendRequest( String request )
        {
            synchronized( lock )
            {
                FileWriter writer = null;
                try
                {
                    // Opened in append mode, so the entry lands after the existing content; the
                    // writer is still flushed and closed if a write fails.
                    writer = new FileWriter( file, true );
                    writer.write( request );
                    writer.write( '#' );
                } catch( IOException e )
                {
                    e.printStackTrace();
                } finally
                {
                    if( writer != null )
                    {
                        try
                        {
                            writer.flush();
                            writer.close();
                        } catch( IOException e )
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private class QueueLoader implements Runnable
    {
        private final File file;

        QueueLoader(File file )
        {
            this.file = file;
        }

        @Override
        public void run()
        {
            setQueueAndFlush( readQueue() );
        }

        /**
         * Splits the file on '#'. Text after the last '#' is dropped, because an entry is added
         * only when its terminator is read: a#bc#d yields [a, bc]. A missing file gives an empty
         * queue, and a read error returns the entries parsed before it.
         */
        private synchronized Queue<String> readQueue()
        {
            synchronized( lock )
            {
                Queue<String> result = new LinkedList<>();
                if( file.exists() )
                {
                    Reader reader = null;

                    try
                    {
                        // The builder carries a partial entry across chunk boundaries, so entries
                        // longer than a chunk still come out whole.
                        char[] buffer = new char[ 12010 ];
                        reader = new InputStreamReader( new FileInputStream( file ), "UTF-8" );
                        int size;
                        StringBuilder builder = new StringBuilder( 0 );
                        while( ( size = reader.read( buffer ) ) != -1 )
                        {
                            for( int i = 0; i < size; i++ )
                            {
                                if( buffer[ i ] != '#' )
                                {
                                    builder.append( buffer[ i ] );
                                } else
                                {
                                    result.add( builder.toString() );
                                    builder.delete( 0, builder.length() );
                                }
                            }
                        }
                    } catch( IOException e )
                    {
                        e.printStackTrace();
                    } finally
                    {
                        if( reader != null )
                        {
                            try
                            {
                                reader.close();
                            } catch( IOException e )
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return result;
            }
        }
    }

    private static class QueueSaver implements Runnable
    {
        private final Queue<String> queue;
        private final File file;

        public QueueSaver( Queue<String> queue, File file )
        {
            this.queue = queue;
            this.file = file;
        }

        @Override
        public void run()
        {
            writeQueue( queue );
        }

        private void writeQueue(Queue<String> queue )
        {
            synchronized( lock )
            {
                FileWriter writer = null;
                try
                {
                    // Opened without append, so the file is truncated and holds exactly the
                    // snapshot afterwards; an empty snapshot leaves an empty file.
                    writer = new FileWriter( file );
                    for( String request : queue )
                    {
                        writer.write( request );
                        writer.write( '#' );
                    }
                } catch( IOException e )
                {
                    e.printStackTrace();
                } finally
                {
                    if( writer != null )
                    {
                        try
                        {
                            writer.flush();
                            writer.close();
                        } catch( IOException e )
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

}
