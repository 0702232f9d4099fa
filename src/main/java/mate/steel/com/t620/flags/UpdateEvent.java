/*
 * Event carrying one file in a public field, set by the constructor.
 */
package mate.steel.com.t620.flags;

import java.io.File;

/**
 * 新版本安装包已下载并校验
 */
public class UpdateEvent {
    public File file;

    public UpdateEvent(File file) {
        this.file = file;
    }
}
