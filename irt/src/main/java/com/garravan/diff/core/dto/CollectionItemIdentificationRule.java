package com.garravan.diff.core.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Says how the items of a repeated XML element are matched between two payloads: the items are the
 * elements the XPath xpathToCollection selects, and an item's identity is the value of
 * relativePathToElement evaluated on it (a relative path or an expression such as concat(...)).
 * Items with the same identity are compared with each other, wherever they stand.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class CollectionItemIdentificationRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String xpathToCollection;
    private String relativePathToElement;
}
