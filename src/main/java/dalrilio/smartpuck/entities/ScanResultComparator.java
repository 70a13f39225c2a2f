/*
 * Untyped Comparator adapter that delegates the ordering of ScanResult objects to
 * BTScanService.SORTING_COMPARATOR.
 */
package dalrilio.smartpuck.entities;

import com.polidea.rxandroidble.scan.ScanResult;

import java.util.Comparator;

final class ScanResultComparator implements Comparator {
    private final int compareScanResults(Object first, Object second) {
        return BTScanService.SORTING_COMPARATOR.compare((ScanResult) first, (ScanResult) second);
    }

    public ScanResultComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
        // The result passes through unchanged; both arguments must be ScanResult instances or the
        // cast throws.
        return compareScanResults(first, second);
    }
}
