package com.ixvofen.nudge;

/** The game creates a Helper and calls nothing on it. */
public class Helper {
}
