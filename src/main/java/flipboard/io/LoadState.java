/*
 * addObserver treats any state other than Loading as final.
 */
package flipboard.io;

/**
 * States of a LoadRequest, in order: loading states come before Ready, the end states without
 * data after it.
 */
public enum LoadState {
    Loading, Ready, Failed
}
