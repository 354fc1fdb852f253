/*
 * Holds a list of closed numeric ranges parsed from text such as "100-200, 300", where each
 * comma-separated item is either a start-end pair or a single value. setValue(String) is the entry
 * point for both XML and string input: it parses the items, drops invalid ones, merges overlaps
 * through mergeTheOverLapping, then hands the list to the base class value. getValueAsString turns
 * the stored value back into the same text form, which toXmlElement writes as the value attribute,
 * so a written element can be parsed back.
 */
package org.ralnorex.adapbig.base.parameters;

import com.google.common.collect.Range;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RangeListParameter extends Parameter<List<Range<Double>>> {
    /** Logger instance */
    private static final Logger LOGGER = LogManager.getLogger(RangeListParameter.class);

    /**
     * Last list built by setValue(String); a null string re-applies this list instead of clearing
     * the value.
     */
    private List<Range<Double>> ranges;
    public List<Range<Double>> getRanges() { return ranges; }
    public void setRanges(List<Range<Double>> ranges) { this.ranges = ranges; }

    /**
     * Prints at most four fractional digits and no trailing zeros, so 100.0 becomes "100" and
     * 100.123456 becomes "100.1235".
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("0.####");

    public RangeListParameter(String tag, String name, String description) throws IllegalArgumentException {
        super(tag, name, description);
    }

    public RangeListParameter(String tag) {
        this(tag, tag, null);
    }

    @Override
    public void parseValue(Element xmlElement) {
        final String range = xmlElement.getAttribute("value");
        setValue(range);
    }

    @Override
    public void parseValue(String... strings) {
        if (strings.length > 0) {
            setValue(strings[0]);
        }
    }

    public void setValue(String rangeString) {
        if (rangeString == null) {
            setValue(ranges);
            return;
        }

        rangeString = rangeString.trim();

        ranges = new ArrayList<>();

        // Each item is one range: "1-3, 5" gives the items "1-3" and " 5", which are trimmed
        // below.
        final String[] splitByComma = rangeString.split(",");
        for (String value : splitByComma) {
            String startString = null;
            String endString = null;

            if (value.contains("-")) {
                // Splits at the first dash only, so a leading minus sign as in "-5" leaves an
                // empty start and the item is skipped.
                final String[] splitBySeparator = value.split("-", 2);
                if (splitBySeparator.length == 2) {
                    startString = splitBySeparator[0].trim();
                    endString = splitBySeparator[1].trim();
                }
            } else {
                startString = endString = value.trim();
            }

            // Items with a missing side, such as "3-" or the empty item in "1,,2", are ignored
            // without a log entry.
            if (startString == null || startString.isEmpty() || endString == null || endString.isEmpty()) {
                continue;
            }

            try {
                final double start = Double.parseDouble(startString);
                final double end = Double.parseDouble(endString);
                // Reversed pairs such as "5-3" are dropped; a single value becomes the one-point
                // range [5,5].
                if (start <= end) {
                    ranges.add(Range.closed(start, end));
                }
            } catch (NumberFormatException e) {
                // Only the failing item is lost; parsing goes on with the next one.
                LOGGER.warn("Cannot read the range list parameter: " + e);
            }
        }
        // Merging also sorts by lower endpoint, so the stored list is ascending whatever the input
        // order.
        ranges = mergeTheOverLapping(ranges);
        setValue(ranges);
    }

    public String getValueAsString() {
        final List<Range<Double>> value = getValue();
        if (value == null) {
            return "";
        }
        return value.stream().map(range -> {
            // One-point ranges print as a single number, so [100,200] and [300,300] give "100-200,
            // 300".
            if (Objects.equals(range.lowerEndpoint(), range.upperEndpoint())) {
                return FORMAT.format(range.lowerEndpoint());
            } else {
                return FORMAT.format(range.lowerEndpoint()) + "-" + FORMAT.format(range.upperEndpoint());
            }
        }).collect(Collectors.joining(", "));
    }

    @Override
    public Element toXmlElement(Document document) {
        final Element xmlElement = document.createElement(getTag());

        xmlElement.setAttribute("type", "exclusion.mz.ranges");
        xmlElement.setAttribute("value", getValueAsString());

        return xmlElement;
    }

    /**
     * Sorts the given list in place by lower endpoint and folds each range into the previous one
     * when it starts strictly before that one ends; [1,5],[3,8],[8,9] gives [1,8],[8,9], since
     * ranges touching at 8 stay separate.
     */
    public List<Range<Double>> mergeTheOverLapping(List<Range<Double>> ranges){
        ranges.sort((o1, o2) -> o1.lowerEndpoint().compareTo(o2.lowerEndpoint()));
        LinkedList<Range<Double>> mergeList = new LinkedList<>();
        for (Range<Double> range : ranges) {
            if (mergeList.isEmpty() || mergeList.getLast().upperEndpoint() <= range.lowerEndpoint()) {
                mergeList.add(range);
            } else {
                int lastIndex = mergeList.indexOf(mergeList.getLast());
                // Taking the max keeps an enclosing range whole: [1,10] followed by [2,4] stays
                // [1,10].
                double max = Math.max(mergeList.getLast().upperEndpoint(), range.upperEndpoint());
                mergeList.set(lastIndex, Range.closed(mergeList.getLast().lowerEndpoint(), max));
            }
        }
        return mergeList;
    }
}
