/*
 * Returns all rule items from the repository, sorted by name.
 */
package com.ixremex.dataprocess.service.impl;

import com.ixremex.dataprocess.model.RuleItem;
import com.ixremex.dataprocess.repository.RuleItemJpaRepository;
import com.ixremex.dataprocess.service.intf.IRuleItemService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class RuleItemServiceImpl implements IRuleItemService {

    @Autowired
    private RuleItemJpaRepository ruleItemRepository;

    @Override
    public List<RuleItem> listRuleItems() {
        // There is no paging or filter, so the whole table is read on each call.
        return ruleItemRepository.findAll(new Sort("name"));
    }
}
