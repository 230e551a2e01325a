package com.belratix.app.model;

/**
 * The player's land; its size is the board's (BoardManager).
 */
public class Land {
}
