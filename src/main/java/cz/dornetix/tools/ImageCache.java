package cz.dornetix.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import androidx.collection.LruCache;

import androidx.exifinterface.media.ExifInterface;

/**
 * Nastroj pro "memory", "disk" a "async" cache obrazku
 * <p>
 * Bitmapy se dekoduji ve formatu RGB_565.
 * <p>
 * Bitmapy se ukládají na disk pod názvem indexu, například: 48ebf9afe6314c2b73ee039546683b82 bez
 * přípony.
 */

@Deprecated
public class ImageCache {

    /**
     * Subdirectory created under the chosen cache or files directory, on internal or external
     * storage.
     */
    private static final String DISK_CACHE_DIR = "diskcache";
    /**
     * Název souboru, kde je uložena tabulka cache
     */
    private static final String DISK_CACHE_FILE = "diskindex";

    public static final int ANIMATION_NO = 0;
    public static final int ANIMATION_YES = 1;
    public static final int ANIMATION_DEFAULT = 2;
    /**
     * Sentinel timestamps in the index; entries carrying either value are never expired by
     * cleanDiskCache.
     */
    public static final int LIFE_SAVED = -1;
    public static final int LIFE_OFFLINE = 0;
    /**
     * Standardni doba zivotu obrazku v offline cache
     */
    private static final long DISK_CACHE_DURATION_DEFAULT = 432000000L;
    private SharedPreferences diskCache;
    /**
     * Memory cache obrazku
     */
    private LruCache<String, Bitmap> memoryCache;
    private ThreadPoolExecutor executor;
    private long diskCacheDuration = DISK_CACHE_DURATION_DEFAULT;
    /**
     * Zda se ma pouzit cas z nastaveni, nebo brat cache bez casu zivota
     */
    private boolean useImageExpiration = true;
    /**
     * Zda pouzivat interni pamet, nebo cache slozku
     */
    private boolean useCacheDir = true;
    /**
     * Zda preferovat externi memory card oproti interni pameti
     */
    private boolean preferExternalStorage = true;
    /**
     * Passed to BitmapFactory as-is; for example 2 decodes at half width and half height, which
     * uses a quarter of the memory.
     */
    private int inSampleSize = 1;

    public ImageCache(Context context) {
        init(true, true, true, DISK_CACHE_DURATION_DEFAULT, context);
    }

    /**
     * @param useCache          Zda pouzivat interni pamet, nebo cache slozku
     * @param mediaCard         Zda preferovat externi memory card oproti interni pameti
     * @param storeImages       Zda mazat obrazky po uplynuti doby zivota
     * @param diskCacheDuration Jak dlouho je obrazek v cache
     */
    public ImageCache(boolean useCache, boolean mediaCard, boolean storeImages, long diskCacheDuration, Context context) {
        init(useCache, mediaCard, storeImages, diskCacheDuration, context);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // vnitrni metody třídy
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Nacte bitmapu z disku
     *
     * @param filePath Obrazek z tohoto mista
     * @return Obrazek, nebo null
     */
    private Bitmap decodeBitmap(String filePath) throws IOException {
        // The EXIF orientation is read before decoding so the bitmap can be turned upright.
        ExifInterface exif = new ExifInterface(filePath);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        o.inSampleSize = inSampleSize;
        o.inScaled = false;
        // RGB_565 uses 2 bytes per pixel and has no alpha channel, so transparent images lose
        // their transparency.
        Bitmap wholeBitmap = BitmapFactory.decodeFile(filePath, o);
        int angle = 0;
        // hodnoty EXIF orientace: 8 = 270°, 3 = 180°, 6 = 90°
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;
        }
        // Rotating creates a second full-size bitmap, so memory briefly holds both copies.
        if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            wholeBitmap = Bitmap.createBitmap(wholeBitmap, 0, 0, wholeBitmap.getWidth(), wholeBitmap.getHeight(), matrix, true);
        }
        return wholeBitmap;
    }

    /**
     * Vyhleda v disk cache
     *
     * @return Obrazek, nebo null, pokud nebyl v cache
     */
    private CachedImage getCachedImage(String url) {
        String data;
        // The index maps a URL to a "path lastUsedMillis" string; see CachedImage.
        data = diskCache.getString(url, null);
        if (data != null) {
            return new CachedImage(url, data);
        }
        return null;
    }

    private void init(boolean useCache, boolean mediaCard, boolean storeImages, long diskCacheDuration, Context context) {
        useCacheDir = useCache;
        preferExternalStorage = mediaCard;
        useImageExpiration = storeImages;
        this.diskCacheDuration = diskCacheDuration;
        // memory class aplikace v bajtech
        int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // getMemoryClass returns megabytes, so this converts it to bytes; for example 192 MB gives
        // 201326592.
        final int maxMemory = memClass * 1024 * 1024;

        // use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // Each entry is sized by its pixel byte count, so the limit is in bytes rather than in
        // entries.
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            public int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };

        int cpus = Runtime.getRuntime().availableProcessors();

        // pocet jader cpu * 2
        executor = new ThreadPoolExecutor(cpus * 2, cpus * 2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

        diskCache = context.getSharedPreferences(DISK_CACHE_FILE, Context.MODE_PRIVATE);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // pomocne metody
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Nacte obrazek z disk cache a aktualizuje jeho cas posledniho pouziti
     *
     * @return Bitmapa
     */
    private Bitmap loadCachedImage(CachedImage image) {
        Bitmap theBitmap;
        try {
            // A decode error or OutOfMemoryError is reported as null, and callers then fall back
            // to downloading.
            theBitmap = decodeBitmap(image.getFile());

            if (theBitmap != null) {
                // This only updates the in-memory object; the new time is never written back to
                // the index, so expiry still counts from the time stored at download.
                image.setLastUsedTime(System.currentTimeMillis());
                addBitmapToMemoryCache(image.getUrl(), theBitmap);
            }
        } catch (Exception | OutOfMemoryError e) {
            theBitmap = null;
        }

        return theBitmap;
    }

    private void onImageLoadFailed(ImageView image, ImageLoadListener listener) {
        image.setTag(null);
        if (listener != null) {
            listener.onImageLoadFailed(image);
        }
    }

    private void setBitmap(ImageView image, Bitmap bitmap, boolean animated, ImageLoadListener listener) {

        image.setImageBitmap(bitmap);
        image.setTag(null);

        if (animated) {

            AlphaAnimation alphaUp = new AlphaAnimation(0, 1);
            alphaUp.setInterpolator(new DecelerateInterpolator());
            alphaUp.setDuration(500);
            image.startAnimation(alphaUp);
        }

        if (listener != null) {
            listener.onImageLoaded(bitmap, image);
        }

    }

    /**
     * Přidá bitmap oberázku do Memory cache
     */
    public boolean addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (memoryCache != null) {
            // The first bitmap stored under a key is kept; putting the same key again does not
            // replace it and returns false.
            if (getBitmapFromMemoryCache(key) == null) {
                memoryCache.put(key, bitmap);
                return true;
            }
        }
        return false;
    }

    /**
     * Odstrani z indexu chybejici a prosle obrazky a smaze soubory, ktere v indexu nejsou.
     */
    public void cleanDiskCache(Context context) {
        try {
            long startTime = System.currentTimeMillis();
            File diskCacheDir;
            SharedPreferences.Editor editor = diskCache.edit();
            // odstrani evidenci, ktere danemu indexu neodpovidaji
            Map<String, ?> theAll = diskCache.getAll();
            for (Map.Entry<String, ?> entry : theAll.entrySet()) {
                String url = entry.getKey();
                // getValue() is assumed to be non-null here; an entry that is not a String is
                // parsed through its toString().
                String data = entry.getValue().toString();

                CachedImage indexImage = new CachedImage(url, data);
                File imageFile = new File(indexImage.getFile());
                if (!imageFile.exists()) {
                    editor.remove(url);
                } else {
                    // resetuj index obrazku, kdyz je nastaveno ma se resetovat, a datum posledniho
                    // pouziti je platny a nenulovy a samotny obrazek existuje
                    if (useImageExpiration && (indexImage.getLastUsedTime() != LIFE_SAVED) && (indexImage.getLastUsedTime() != LIFE_OFFLINE)) {
                        if ((startTime - indexImage.getLastUsedTime()) > diskCacheDuration) {
                            // je take nutno smazat soubor z disku
                            if (imageFile.exists()) {
                                if (!imageFile.delete()) {
                                    Log.e("nelze smazat obrazek: " + indexImage.getFile() + " => " + indexImage.getUrl());
                                }
                            }

                            editor.remove(url);
                        }
                    }
                }

            }
            // apply() writes asynchronously, but the SharedPreferences memory copy is updated
            // right away, so the getAll() calls below already see the removals.
            editor.apply();

            // smazat i v externi pameti
            if (preferExternalStorage && Tools.isMemoryCard()) {

                File externalPath = useCacheDir ? context.getExternalCacheDir() : context.getExternalFilesDir(null);

                if (externalPath != null) {
                    diskCacheDir = new File(externalPath.getAbsolutePath() + File.separator + DISK_CACHE_DIR);
                    // na disku se diskcache nemusi vzdycky nachazet
                    if (!diskCacheDir.exists()) {
                        diskCacheDir.mkdir();
                    }

                    // je na disku - prochazet soubory indexu diskcache
                    String[] files = diskCacheDir.list();
                    if (files != null) {

                        String filepath = null;
                        File file = null;
                        for (String temp : files) {

                            filepath = diskCacheDir.getAbsolutePath() + File.separator + temp;
                            file = new File(filepath);

                            // jestli tuto fotku nelze najit v diskindexu, je potreba ji smazat
                            // aktualni obrazky je ve slozce tez nutno nechat!
                            boolean isCacheFile = false;
                            // The index is re-read for every file, so this pass costs O(files ×
                            // entries).
                            for (Map.Entry<String, ?> entry : diskCache.getAll().entrySet()) {
                                String url = entry.getKey();
                                String data = entry.getValue().toString();

                                CachedImage indexImage = new CachedImage(url, data);
                                // A match compares the absolute path string exactly, so a file
                                // recorded under a different path form is treated as orphaned and
                                // deleted.
                                if (filepath.equals(indexImage.getFile())) {
                                    isCacheFile = true;
                                    break;
                                }
                            }

                            if (!isCacheFile) {
                                file.delete();
                            }
                        }
                    }

                }
            }

            // The internal folder is always scanned, even when external storage is preferred,
            // because files may have been written there before a memory card was present.
            diskCacheDir = useCacheDir ? context.getCacheDir() : context.getFilesDir();
            diskCacheDir = new File(diskCacheDir.getAbsolutePath() + File.separator + DISK_CACHE_DIR);
            if (!diskCacheDir.exists()) {
                diskCacheDir.mkdir();
            }

            // je na disku - prochazet soubory indexu diskcache
            String[] files = diskCacheDir.list();
            if (files != null) {

                String filepath = null;
                File file = null;
                for (String temp : files) {

                    filepath = diskCacheDir.getAbsolutePath() + File.separator + temp;
                    file = new File(filepath);

                    // jestli tuto fotku nelze najit v diskindexu, je potreba ji smazat
                    boolean isCacheFile = false;
                    for (Map.Entry<String, ?> entry : diskCache.getAll().entrySet()) {
                        String url = entry.getKey();
                        String data = entry.getValue().toString();

                        CachedImage indexImage = new CachedImage(url, data);
                        if (filepath.equals(indexImage.getFile())) {
                            isCacheFile = true;
                            break;
                        }
                    }

                    if (!isCacheFile) {
                        file.delete();
                    }
                }

            }
        } catch (Exception e) {
        }

    }

    /**
     * The index is emptied first and then both folders are deleted, so any file left behind on
     * error is orphaned rather than indexed but missing.
     */
    public void deleteDiskCache(Context context) {
        try {
            File diskCacheDir;
            SharedPreferences.Editor editor = diskCache.edit();

            Map<String, ?> theAll = diskCache.getAll();
            for (Map.Entry<String, ?> entry : theAll.entrySet()) {
                String url = entry.getKey();
                editor.remove(url);
            }
            editor.apply();

            diskCacheDir = useCacheDir ? context.getCacheDir() : context.getFilesDir();
            String filepath = diskCacheDir + File.separator + DISK_CACHE_DIR;
            Tools.deleteRecursive(new File(filepath));

            // smazat i v externi pameti
            if (Tools.isMemoryCard()) {

                File externalPath = useCacheDir ? context.getExternalCacheDir() : context.getExternalFilesDir(null);

                // If getExternalCacheDir() returns null, this becomes the path "null/diskcache",
                // and deleting it affects nothing the cache uses.
                filepath = externalPath + File.separator + DISK_CACHE_DIR;
                Tools.deleteRecursive(new File(filepath));
            }

        } catch (Exception e) {
        }

    }

    /**
     * Z disku vymaze obrazek, index i bitmapu v pameti, aby byl priste stazen znovu.
     */
    public void deleteImage(String url) {
        CachedImage image = getCachedImage(url);
        // obrazek je evidovan v indexu
        if (image != null) {
            File indexedImage = new File(image.getFile());
            // obrazek v indexu existuje
            if (indexedImage.exists()) {
                indexedImage.delete();
            }

            SharedPreferences.Editor editor = diskCache.edit();
            editor.remove(url);
            editor.apply();

            // smazat v memory cache
            memoryCache.remove(url);

        }

    }

    /**
     * Stahne bitmapu z webu a ulozi ji do cache
     *
     * @param imgUrl URL obrazku ke stazeni
     * @return Bitmap obrazku, nebo 'null' chybi-li URL nebo selhalo stazeni
     */
    public Bitmap downloadImage(String imgUrl, Context context) {
        // The file name is a random 32-character hex UUID without dashes, so repeated downloads of
        // one URL write new files and the old file becomes orphaned.
        return downloadImage(imgUrl, UUID.randomUUID().toString().replace("-", ""), context);
    }

    public Bitmap getBitmapFromMemoryCache(String key) {
        if (memoryCache != null) {
            return memoryCache.get(key);
        }
        return null;
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Verejne API
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Vrati nactenou bitmapu (nejprve se podiva do memory cache, nasledne disk cache a stahuje web)
     */
    public Bitmap getImage(String url, Context context) {
        Bitmap theBitmap = null;
        if (!TextUtils.isEmpty(url)) {
            theBitmap = getBitmapFromMemoryCache(url);
            if (theBitmap == null) {
                CachedImage cachedImage = getCachedImage(url);
                if (cachedImage != null) {
                    // obrazek je v diskcache => vytaz jej
                    theBitmap = loadCachedImage(cachedImage);
                }
                if (theBitmap == null) {
                    // obrazku nebyl v cache => stahni jej
                    theBitmap = downloadImage(url, context);
                }
            }
        }
        return theBitmap;
    }

    /**
     * Vrátí cestu na nazev souboru daneho obrazku
     */
    public String getImagePath(String url) {
        String path = null;
        CachedImage cached = getCachedImage(url);
        if (cached != null) {
            path = cached.getFile();
        }
        return path;
    }

    /**
     * This is true only when the URL is indexed; the file on disk is not checked for existence.
     */
    public boolean isImageCached(String url) {
        boolean result = false;
        if (!TextUtils.isEmpty(url)) {
            result = (getBitmapFromMemoryCache(url) != null);
            if (!result) {
                result = (getCachedImage(url) != null);
            }
        }
        return result;
    }

    // kontroluje pouze disk cache, memory cache se neprohledava.
    public boolean isImageStored(String url) {
        boolean result = false;
        if (!TextUtils.isEmpty(url)) {
            result = (getCachedImage(url) != null);
        }
        return result;
    }

    public void releaseMemoryCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    /**
     * Výchozí podpora cache.
     */
    public void setImageToImageView(String url, ImageView image) {
        setImageToImageView(url, image, ANIMATION_DEFAULT, null);
    }

    public void setInSampleSize(int inSampleSize) {
        this.inSampleSize = inSampleSize;
    }

    /**
     * Výchozí podpora cache + listener.
     */
    public void setImageToImageView(String url, ImageView image, ImageLoadListener listener) {
        setImageToImageView(url, image, ANIMATION_DEFAULT, listener);
    }

    /**
     * Stahne bitmapu z webu a ulozi ji do cache
     *
     * @param url   URL adresa ke stazeni
     * @param index nazev souboru stahovaneho obrazku
     * @return Bitmap obrazku, nebo 'null' chybi-li URL nebo selhalo stazeni
     */
    private Bitmap downloadImage(String url, String index, Context context) {

        Bitmap theBitmap = null;
        try {
            File diskCacheDir = useCacheDir ? context.getCacheDir() : context.getFilesDir();
            if (preferExternalStorage) {
                if (Tools.isMemoryCard()) {

                    File externalPath = useCacheDir ? context.getExternalCacheDir() : context.getExternalFilesDir(null);
                    if (externalPath != null) {
                        diskCacheDir = externalPath;
                    }
                }
            }

            diskCacheDir = new File(diskCacheDir + File.separator + DISK_CACHE_DIR);
            // If the folder cannot be created the download is skipped entirely and null is
            // returned.
            if (!diskCacheDir.exists() && !diskCacheDir.mkdirs()) {
                return null;
            }

            File cacheFile = new File(diskCacheDir, index);

            // The download result is treated as success only when it equals 0.
            int result = DataManager.downloadUrlToFile(url, cacheFile, context);

            if (result == 0) {
                theBitmap = decodeBitmap(cacheFile.getAbsolutePath());
            } else {
                // pokud nastala chyba a soubor byl vytvoren, smaz jej
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }

            }

            // obrazek se podarilo stahnout a nacist, pridej jej do memory cache a indexu
            if (theBitmap != null) {
                // A bitmap is cached and indexed only after it decodes successfully, so a failed
                // download never leaves an index entry behind.
                addBitmapToMemoryCache(url, theBitmap);
                CachedImage image = new CachedImage(url, cacheFile.getAbsolutePath(), System.currentTimeMillis());

                SharedPreferences.Editor editor = diskCache.edit();
                // The stored string is "path time", parsed back by CachedImage(String,String); a
                // path containing a space would be cut off at that space.
                editor.putString(url, image.toString());
                editor.apply();
            }

        } catch (Exception | OutOfMemoryError e) {
            theBitmap = null;
        }
        return theBitmap;
    }

    /**
     * Přiřadí bitmap do zadaného image view
     *
     * @param url   URL adresa ke stazeni
     * @param image obrazek ke zmene
     */
    @Deprecated
    public void setImageToImageView(String url, ImageView image, Context context) {
        setImageToImageView(url, image, ANIMATION_DEFAULT, null);
    }

    /**
     * Přiřadí bitmap do zadaného image view + listener.
     */
    @Deprecated
    public void setImageToImageView(String url, ImageView image, ImageLoadListener listener, Context context) {
        setImageToImageView(url, image, ANIMATION_DEFAULT, listener);
    }

    /**
     * Přiřadí bitmap do zadaného image view
     *
     * @param url       URL adresa ke stazeni
     * @param imageView obrazek ke zmene
     * @param animation 0 => bez animace, 1 => animovat vždy, 2 => animovat jen při asynchronním načtení
     * @param listener  na načtení
     */
    @Deprecated
    public void setImageToImageView(String url, ImageView imageView, int animation, ImageLoadListener listener, Context context) {
        setImageToImageView(url, imageView, animation, listener);
    }

    /**
     * Přiřadí bitmap do zadaného image view
     *
     * @param url       URL adresa ke stazeni
     * @param imageView obrazek ke zmene
     * @param animation 0 => bez animace, 1 => animovat vždy, 2 => animovat jen při asynchronním načtení
     * @param listener  na načtení
     */
    public void setImageToImageView(String url, ImageView imageView, int animation, ImageLoadListener listener) {
        // nesnazit se stahnout nebo zobrazit prazdnou URL
        boolean isEmptyUrl = true;

        if (url != null && url.length() != 0) {
            isEmptyUrl = false;
            // The view's tag holds the URL it is meant to show. Matching tags mean a load is
            // already running or done, so the call returns; background tasks compare tags so they
            // never paint a recycled view with another URL's image.
            Object urlTag = imageView.getTag();
            if (urlTag != null && urlTag.toString().equals(url)) {
                // tato url se zobrazuje - radisi aktualni => neresit
                return;
            } else {
                imageView.setTag(url);
            }

            Bitmap resultBitmap = getBitmapFromMemoryCache(url);
            // je-li v Memory cache a není null
            if (resultBitmap != null) {
                // A memory hit is shown synchronously, so ANIMATION_DEFAULT does not animate here.
                setBitmap(imageView, resultBitmap, (animation == ANIMATION_YES), listener);
                return;
            }

            CachedImage cachedImage = getCachedImage(url);

            try {
                if (cachedImage != null) {
                    // obrazek je v diskcache => vytaz jej
                    final ImageLoadTask loadTask = new ImageLoadTask(imageView, cachedImage, animation, listener);
                    loadTask.executeOnExecutor(executor);
                } else {
                    // mimochodem po chyb ve stahovani se obrazek nikdy neuklada do diskindexu
                    ImageDownloadTask downloadTask = new ImageDownloadTask(imageView, url, UUID.randomUUID().toString().replace("-", ""), animation, listener);
                    downloadTask.executeOnExecutor(executor);
                }
            } catch (RejectedExecutionException e) {
            }
        }
        // URL nelze stahnout => zobraz prazdny obrazek
        if (isEmptyUrl) {
            // For an empty URL the view is cleared and its tag reset, so the next non-empty URL
            // will load.
            imageView.setImageBitmap(null);
            // je nutno zrusit tag aktualniho obrazku
            onImageLoadFailed(imageView, listener);
        }
    }

    /**
     * Úkol pro zobrazení obrázků
     */
    public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;
        private final CachedImage cachedImage;
        private final boolean animated;
        private final ImageLoadListener listener;

        public ImageLoadTask(ImageView imageView, CachedImage cachedImage, int animation, ImageLoadListener listener) {

            imageViewReference = new WeakReference<>(imageView);
            this.cachedImage = cachedImage;
            // Both the YES and DEFAULT modes animate on this asynchronous path.
            animated = ((animation == ANIMATION_YES) || (animation == ANIMATION_DEFAULT));
            this.listener = listener;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // pri rychlem rolovani je nutne vymazani drive bitmapy.
            ImageView image = imageViewReference.get();
            if (image != null) {
                image.setImageBitmap(null);
            }
        }

        @Override
        public Bitmap doInBackground(String... params) {
            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    Object urlTag = imageView.getTag();
                    String url = cachedImage.getUrl();
                    // The tag is checked again off the UI thread so the work is skipped if the
                    // view has been reused for another URL.
                    if (urlTag != null && urlTag.toString().equals(url)) {

                        // nejdriv se podivat, je-li k dispozici v diskCache
                        Bitmap resultBitmap = loadCachedImage(cachedImage);
                        // pokud ne, stahne se
                        if (resultBitmap == null) {
                            resultBitmap = downloadImage(url, imageView.getContext());
                        }
                        return resultBitmap;
                    }
                }
            }
            // Cancelling here makes onPostExecute discard the result, so the view is left alone.
            cancel(true);
            return null;
        }

        @Override
        public void onPostExecute(Bitmap value) {
            if (isCancelled()) {
                value = null;
            }

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    Object urlTag = imageView.getTag();
                    String url = cachedImage.getUrl();
                    // The tag is checked a third time because the view may have been reused while
                    // the task ran in the background.
                    if (urlTag != null && url.equals(urlTag.toString())) {

                        if (value == null) {
                            onImageLoadFailed(imageView, listener);
                        } else {
                            setBitmap(imageView, value, animated, listener);
                        }
                    }
                }
            }
        }
    }

    public interface ImageLoadListener {
        void onImageLoadFailed(ImageView imageView);

        void onImageLoaded(Bitmap bitmap, ImageView imageView);
    }

    /**
     * Uloha pro stahovani obrazku
     */
    public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;
        private final boolean animated;
        private final ImageLoadListener listener;
        private final String url;
        private final String cacheIndex;

        /**
         * Stahuje obrázku
         *
         * @param imageView  kam se nastavi vysledek
         * @param imageUrl   URL obrázku
         * @param imageIndex ID indexu obrazku, kam se bude ukládat
         * @param animation  zda zobrazit animaci
         * @param listener   posluchac nacteni
         */
        private ImageDownloadTask(ImageView imageView, String imageUrl, String imageIndex, int animation, ImageLoadListener listener) {
            imageViewReference = new WeakReference<>(imageView);
            // The image URL is used both as the download source and for tag matching.
            url = imageUrl;
            cacheIndex = imageIndex;
            animated = ((animation == ANIMATION_YES) || (animation == ANIMATION_DEFAULT));
            this.listener = listener;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // pri rychlem rolovani je nutne vymazani drive bitmapy.
            ImageView image = imageViewReference.get();
            if (image != null) {
                image.setImageBitmap(null);
            }
        }

        @Override
        public Bitmap doInBackground(String... params) {
            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {

                    Object urlTag = imageView.getTag();
                    if (urlTag != null && url.equals(urlTag.toString())) {
                        return downloadImage(url, cacheIndex, imageView.getContext());
                    }
                }
            }
            cancel(true);
            return null;
        }

        @Override
        public void onPostExecute(Bitmap value) {
            if (isCancelled()) {
                value = null;
            }
            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {

                    Object urlTag = imageView.getTag();
                    if (urlTag != null && url.equals(urlTag.toString())) {

                        if (value == null) {
                            onImageLoadFailed(imageView, listener);
                        } else {
                            setBitmap(imageView, value, animated, listener);
                        }
                    }
                }
            }
        }
    }

    public static class CachedImage {
        private final String url;
        /**
         * absolutni cesta k obrazku
         */
        private String file;
        /**
         * posledni cas pouziti obrazku v milisekundach
         */
        private long time;

        public CachedImage(String url, String index) {
            this.url = url;

            // A value with no space, or one starting with a space, leaves file null and time 0;
            // with time 0 (LIFE_OFFLINE) the entry never expires.
            int intLocation = index.indexOf(" ");
            if (intLocation > 0) {
                this.file = index.substring(0, intLocation);
                String intTime = index.substring(intLocation + 1);
                try {
                    time = Long.parseLong(intTime);
                } catch (Exception e) {
                    // An unparsable time counts as "used now", so the entry cannot be expired on
                    // this pass.
                    time = System.currentTimeMillis();
                }
            }

        }

        public CachedImage(String url, String file, long time) {
            this.url = url;
            this.file = file;
            this.time = time;
        }

        public String getFile() {
            return file;
        }

        public long getLastUsedTime() {
            return time;
        }

        public String getUrl() {
            return url;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public void setLastUsedTime(long time) {
            this.time = time;
        }

        @Override
        public String toString() {
            // Inverse of the two-argument parsing constructor; the file must not contain a space.
            return file + " " + time;
        }

    }
}
