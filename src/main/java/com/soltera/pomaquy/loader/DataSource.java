package com.soltera.pomaquy.loader;

/**
 * What a list hands to {@link ListLoader}: the loader asks it for pages and passes it the server
 * answers and dispatched events. Implemented by the list fragments and DetailActivity.
 */
public interface DataSource {

    /**
     * Loads page 1 from the network again (ListLoader.reload). Not BaseFragment.refresh(), which
     * only scrolls to the top.
     */
    void reloadFirstPage();

    /** Loads the page after the current one; the list has scrolled near its end. */
    void loadNextPage();

    /** Retry from the error view or the footer: page 1 when the list is empty, else the next page. */
    void onRetry();

    /** A stable key for this list, used for the stored scroll position and as a log tag. */
    String getClassName();

    /** Parses a server answer (on the OkHttp thread) and hands the items to ListLoader.handleData. */
    void parseResponse(String response, boolean refresh, Object extra);

    /** Handles an event from ListLoader.dispatch, on the loader's worker thread. */
    void onData(Object event);
}
