package tordaTix;

import common.lqnModel.Entry;

/**
 * An entry as drawn: its model Entry, whose box the DrawArea lays out
 */
public class GraphicalEntry {
	Entry entry;

	GraphicalEntry(Entry entry) {
		this.entry = entry;
	}
}
