/*
 * Completion step for a retry query: ignores the map it receives and hands the collector's own map
 * to that collector's completion callback, if one is set.
 */
package mate.steel.com.t620.service2;

import io.reactivex.functions.Consumer;

import java.util.HashMap;

import mate.steel.com.t620.bean.TyreInfoBean;

/** 补充查询结束后返回收集到的轮胎信息 */
class CollectedCallback implements Consumer<HashMap<Integer, TyreInfoBean>> {
    final RetryRunnable retry;

    CollectedCallback(RetryRunnable retry) {
        this.retry = retry;
    }

    @Override
    public void accept(HashMap<Integer, TyreInfoBean> tyreInfoBeanHashMap) throws Exception {
        if (retry.collector.completeCallback != null)
            retry.collector.completeCallback.accept(retry.collector.map);
    }
}
