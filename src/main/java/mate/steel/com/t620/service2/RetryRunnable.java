/*
 * Timeout action: cancels the service's pending request, then re-queries positions 1 to 4 missing
 * from the collector's map, one attempt each.
 */
package mate.steel.com.t620.service2;

class RetryRunnable implements Runnable {
    final TyreInfoCollector collector;

    RetryRunnable(TyreInfoCollector collector) {
        this.collector = collector;
    }

    @Override
    public void run() {
        collector.service.cancelPendingRequest();
        collector.service.queryTyresWithRetry(collector.map, new CollectedCallback(this), 1);
    }
}
