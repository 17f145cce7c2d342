package com.altero.pugpig.net.datasource;

/** Names one page of a document; popovers are handed it. */
public class PPUniquePageToken {
}
