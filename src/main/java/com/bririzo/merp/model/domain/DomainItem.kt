package com.bririzo.merp.model.domain

/**
 * Represents a component of an Odoo domain expression
 * Domain expressions in Odoo are used for filtering records and consist of:
 * - Leaf elements: field, operator, and value triplets (e.g., ["name", "ilike", "John"])
 * - Logical operators: '|' (OR), '&' (AND), '!' (NOT)
 *
 * The domain evaluation uses Polish notation (prefix notation), where operators
 * are written before their operands. This interface represents both types of elements
 * that can appear in a domain.
 *
 * @param V The type used to represent the value within leaf elements, allowing
 *          flexibility in how values are represented (e.g., primitives, [ErpRecord])
 */
sealed interface DomainItem<V>
