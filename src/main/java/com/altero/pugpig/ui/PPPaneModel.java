package com.altero.pugpig.ui;

// Different ways of laying out the panes
public enum PPPaneModel
{
	Scrolling,
	Horizontal,
	Vertical
};
