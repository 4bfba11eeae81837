/*
 * Contract that returns every rule item as one list, with no paging or filters.
 */
package com.ixremex.dataprocess.service.intf;

import com.ixremex.dataprocess.model.RuleItem;

import java.util.List;

public interface IRuleItemService {

    List<RuleItem> listRuleItems();
}
