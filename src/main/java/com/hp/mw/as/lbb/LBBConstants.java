package com.hp.mw.as.lbb;

/**
 * This class holds all the Lean Bridge Builder constants that are used for the Lean Bridge Builder API
 */
public interface LBBConstants {
    /**
     * This header tells the front tier LBB the state of the current VM he has selected.
     */
    String LBB_STATE_HEADER_NAME = "HPLBB";

    /**
     * Header read from the front tier lean bridge builder to determine which application is being called.
     */
    String LBB_CONTEXT_PATH_HEADER_NAME = "HPLBB_CONTEXT_PATH";

    /**
     * Header read from the front tier lean bridge builder to determine which qos level is being used. Note that the
     * server side may not actually use this header in arriving at its decision. See the server-side LBB.
     */
    String LBB_QOS_HEADER_NAME = "HPLBB_QOS";

    /**
     * Sapphire protocol
     */
    String SAPPHIRE = "sapphire";

    /**
     * Sapphires protocol
     */
    String SAPPHIRE_SECURE = "sapphires";

    /**
     * HTTP protocol
     */
    String HTTP = "http";

    /**
     * HTTPS protocol
     */
    String HTTP_SECURE = "https";

    /**
     * Log channel for all lean bridge builder logging
     */
    String LBB_LOG_CHANNEL = "LBB";
}
