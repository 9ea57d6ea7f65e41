/*
 * Stand-in for the Hytale protocol's WaitForDataFrom: which side an interaction waits on for its
 * data. The stand-in host runs every interaction on the server, so it only records the answer.
 */
package com.hypixel.hytale.protocol;

/** Which side an interaction waits on for data. */
public enum WaitForDataFrom {
    None,
    Server
}
