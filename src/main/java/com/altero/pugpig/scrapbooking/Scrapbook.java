package com.altero.pugpig.scrapbooking;


public class Scrapbook {
}
