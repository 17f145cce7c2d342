package com.altero.pugpig.scrapbooking;

/** A scrapbook of saved pages; the analytics providers name it, and this project has none. */
public class Scrapbook {
}
