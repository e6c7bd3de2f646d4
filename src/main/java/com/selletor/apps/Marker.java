package com.selletor.apps;

/**
 * An empty package-private class with no members.
 */
class Marker {
}
