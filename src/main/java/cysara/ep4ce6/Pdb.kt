/*
 * Class name that PdbReader.ptr gives placeholders for back-references to objects not created yet.
 */
package cysara.ep4ce6

const val FWD = "\u0000fwd"
