/*
 * Holds the jsoup element given at construction in a final field.
 */
package extractors;

import org.jsoup.nodes.Element;

/** Reads an item from its HTML element. */
public final class ElementExtractor {
    public final Element element;

    public ElementExtractor(Element element) {
        this.element = element;
    }
}
