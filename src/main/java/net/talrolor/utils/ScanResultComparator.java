package net.talrolor.utils;

/**
 * Orders HomeScanResultBean by the sort key of the name, as SortKeyComparator does.
 */
public class ScanResultComparator extends SortKeyComparator {
}
