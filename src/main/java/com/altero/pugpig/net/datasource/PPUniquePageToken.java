package com.altero.pugpig.net.datasource;


public class PPUniquePageToken {
}
