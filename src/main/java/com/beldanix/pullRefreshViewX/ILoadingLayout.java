package com.beldanix.pullRefreshViewX;

/**
 * Define an interface for the changing of Layout when Pull To Refresh State
 * changed
 */
public interface ILoadingLayout {

    /**
     * Implementations switch UI on these values, so a new constant needs handling in every
     * implementation's setState.
     */
    public enum State {
        /** Initialized Status */
        NONE,
        /** When the UI is in a state which ready to refresh */
        RESET,
        /** When the UI is in Pulling Refresh. */
        PULL_TO_REFRESH,
        /** When the UI is in releasing Refresh. */
        RELEASE_TO_REFRESH,
        /** When the UI is in Refreshing. */
        REFRESHING,
        /**
         * Deprecated; new code should not set it.
         */
        @Deprecated
        LOADING,
        /**
         * Marks that no further data can be loaded.
         */
        NO_MORE_DATA
    }

    /**
     * Get the size of the content of the Layout.
     *
     * @return The content size of Layout.
     */
    public int getContentSize();

    /**
     * When pull status changed, the method will be called. The implement should
     * update its UI for the current State.
     *
     * @param state New State
     */
    public void setState(State state);

    /**
     * Returns the state most recently applied through setState.
     */
    public State getState();

    /**
     * when onPull(scale), the method will be called.
     *
     * @param scale
     */
    public void onPull(float scale);
}
