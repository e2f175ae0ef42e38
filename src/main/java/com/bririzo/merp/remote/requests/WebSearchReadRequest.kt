package com.bririzo.merp.remote.requests

import com.bririzo.merp.remote.dto.request.ErpPageController

/**
 * Request parameters for web-based search and read operations in Odoo.
 *
 * This class encapsulates search criteria and pagination settings for retrieving
 * records from an Odoo model using the web search_read endpoint. It supports
 * model specification and context customization.
 *
 * @property model The name of the Odoo model to search (e.g., "res.partner", "sale.order").
 * @property actionContext Optional context map containing action-specific parameters.
 *                         Used to control model behavior and default values.
 * @property domain The search domain/filter criteria in Odoo domain format.
 *                  Domain expressions follow Polish notation: [["field", "operator", value], ...]
 *                  Example: [["state", "=", "done"], ["date", ">=", "2023-01-01"]]
 * @property specification Optional specifications for field selection and computation.
 *                         Allows fine-grained control over which fields to include.
 * @property pageController Pagination settings including limit, offset, ordering, and grouping.
 *                         Controls result pagination and organization via [ErpPageController].
 */
data class WebSearchReadRequest(
    val model: String,
    val actionContext: Map<String, Any>? = null,
    val domain: Any? = null,
    val specification: Map<String, Any>? = null,
    val pageController: ErpPageController
)
