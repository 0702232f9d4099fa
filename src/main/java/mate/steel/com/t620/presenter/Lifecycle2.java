package mate.steel.com.t620.presenter;

import java.io.IOException;

/**
 * 数据读写：read读取一次串口数据，write写入数据
 */
public interface Lifecycle2 {
    /**
     * 读取数据，没有数据时返回空数组或null
     */
    byte[] read(byte[] buffer);

    /**
     * 写入数据，成功返回true
     */
    boolean write(byte[] buffer) throws IOException;
}
