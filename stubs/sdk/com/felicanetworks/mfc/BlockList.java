// Stand-in for the Mobile FeliCa SDK's list of blocks passed to Felica.read.
package com.felicanetworks.mfc;

import java.util.ArrayList;

/** The blocks one read asks for, in order. */
public class BlockList extends ArrayList<Block> {
    private static final long serialVersionUID = 1L;
}
