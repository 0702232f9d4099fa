package mate.steel.com.t620.service;

import android.app.Activity;

import com.liulishuo.okdownload.DownloadTask;

import org.greenrobot.eventbus.EventBus;

import mate.steel.com.t620.appupdate.AppUpdateHelper;
import mate.steel.com.t620.flags.UpdateEvent;
import mate.steel.com.t620.queue.ResultCallback;
import mate.steel.com.t620.settings.AppSettings;

/**
 * Holds the running HandlerService and the app update download, which needs storage.
 */
public class ServiceManager {
    private static ServiceManager instance;
    private HandlerService handlerService;
    private final DownloadService downloadService = new DownloadService();

    public static synchronized ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /**
     * Called by HandlerService once it is created.
     */
    public void attach(HandlerService service) {
        handlerService = service;
    }

    /**
     * Called by the main screen once storage is granted: checks the app base info already stored
     * for a newer app, so its download can be written.
     */
    public void bindTo(Activity activity) {
        checkForAppUpdate();
    }

    /**
     * checkForAppUpdate reads the stored app base info unguarded, so it runs only once some is
     * stored (a report that failed, e.g. offline, stores none).
     */
    public void checkForAppUpdate() {
        if (AppSettings.getAppBaseInfo() != null) {
            AppUpdateHelper.checkForAppUpdate(downloadService);
        }
    }

    public DownloadService getDownloadService() {
        return downloadService;
    }

    /**
     * Hands a downloaded (or already present) update file to the main screen as an UpdateEvent.
     */
    public static class DownloadService implements ResultCallback<DownloadTask> {

        public void onDownloadComplete(DownloadTask task) {
            EventBus.getDefault().post(new UpdateEvent(task.getFile()));
        }

        @Override
        public void accept(DownloadTask task) {
            onDownloadComplete(task);
        }
    }
}
