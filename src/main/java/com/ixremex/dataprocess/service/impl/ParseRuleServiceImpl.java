/*
 * Keeps parse rules in ParseRuleJpaRepository, with the same create, modify, lookup, listing,
 * batch delete and usage operations as the other rule services, and builds regular expressions
 * from log samples. parse marks candidate parts of each sample with PART. genRegex turns a sample
 * and its highlights into an anchored pattern, trying a loose form first and falling back to an
 * exact one, both written by buildRegex and literal.
 */
package com.ixremex.dataprocess.service.impl;

import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.dataprocess.model.ParseRule;
import com.ixremex.dataprocess.repository.ParseRuleJpaRepository;
import com.ixremex.dataprocess.service.intf.IParseRuleService;
import com.ixremex.dataprocess.service.request.CreateOrModifyParseRuleRequest;
import com.ixremex.dataprocess.service.request.GenRegexRequest;
import com.ixremex.dataprocess.service.request.GenRegexRequest.HighLight;
import com.ixremex.dataprocess.service.request.ParseRequest;
import com.ixremex.dataprocess.service.vo.ParseRuleUsedVO;
import com.ixremex.dataprocess.service.vo.ParseRuleVO;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.domain.Specifications;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 解析规则, and the regular expressions built from log samples.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class ParseRuleServiceImpl implements IParseRuleService {

    /**
     * The parts a sample is analysed into, one group each: a date and/or time, an IPv4 address, a
     * quoted or plain value after "=" or ":", a number standing alone.
     */
    private static final Pattern PART = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}(?:[ T]\\d{2}:\\d{2}:\\d{2})?"
            + "|\\b\\d{2}:\\d{2}:\\d{2}\\b)|\\b(\\d{1,3}(?:\\.\\d{1,3}){3})\\b|(?<==)\"([^\"]*)\""
            + "|(?<=[=:])([^\\s\",;]+)|\\b(\\d+)\\b");

    /**
     * Splits the text between parts into whitespace runs, digit runs and single other characters;
     * DOTALL lets the last group take line breaks too.
     */
    private static final Pattern TOKEN = Pattern.compile("(\\s+)|(\\d+)|(.)", Pattern.DOTALL);

    @Autowired
    private ParseRuleJpaRepository parseRuleRepository;

    @Autowired
    private RuleSupport ruleSupport;

    @Override
    public Page<ParseRuleVO> listParseRulesByMultiConditions(int page, int size, String searchKey, int ruleType,
            String subType, String order, String orderColumn) {
        // A ruleType of -1 means any type and is passed as null; subType is passed as given.
        return parseRuleRepository.findAll(
                RuleSupport.where(searchKey, "ruleType", ruleType == -1 ? null : ruleType, "subType", subType),
                RuleSupport.pageable(page, size, order, orderColumn)).map(r -> RuleSupport.copy(r, new ParseRuleVO()));
    }

    @Override
    public Page<ParseRuleUsedVO> listParseRuleUsedByConditions(Pageable pageable, String parseRuleId, String objType,
            String searchKey) {
        return ruleSupport.listUsed(parseRuleId, objType, searchKey, pageable, ParseRuleUsedVO::new);
    }

    @Override
    public Map<String, Integer> batchDelParseRules(List<String> ids) {
        return ruleSupport.delete(ids, parseRuleRepository, true);
    }

    @Override
    public String createParseRule(CreateOrModifyParseRuleRequest request) throws BaseException {
        RuleSupport.checkName(parseRuleRepository.findByName(request.getName()), ParseRule::getId, null);
        return parseRuleRepository.save(RuleSupport.copy(request, new ParseRule())).getId();
    }

    @Override
    public ParseRuleVO modifyParseRule(String id, CreateOrModifyParseRuleRequest request) throws BaseException {
        ParseRule rule = parseRuleRepository.findOne(id);
        if (rule == null) {
            throw new ObjectNotFoundException(RuleSupport.NOT_FOUND);
        }
        RuleSupport.checkName(parseRuleRepository.findByName(request.getName()), ParseRule::getId, id);
        return RuleSupport.copy(parseRuleRepository.save(RuleSupport.copy(request, rule)), new ParseRuleVO());
    }

    /**
     * The rules of the log type destlogId (blank: any), with those of no log type when
     * containsNoDestlog, whose name contains ruleName.
     */
    @Override
    public List<ParseRule> ListParseRulesByConditions(String destlogId, String ruleName, Boolean containsNoDestlog) {
        // Returning null from a Specification adds no condition, so a blank destlogId leaves only
        // the name filter.
        Specification<ParseRule> ofLogType = (root, query, cb) -> StringUtils.isBlank(destlogId) ? null
                : Boolean.TRUE.equals(containsNoDestlog)
                        ? cb.or(cb.equal(root.get("destlogId"), destlogId), cb.isNull(root.get("destlogId")))
                        : cb.equal(root.get("destlogId"), destlogId);
        return parseRuleRepository.findAll(Specifications.where(RuleSupport.<ParseRule>where(ruleName)).and(ofLogType),
                new Sort("name"));
    }

    /**
     * Anchored to the whole sample, each highlighted part a capture group. Digits and blanks
     * between the parts match any digits and blanks, and a part any run of its kind of characters
     * (digits, non-blanks, anything); when that would capture other text than the highlighted
     * parts, everything is kept to the sample's own text and lengths.
     */
    @Override
    public String genRegex(String sample, List<HighLight> highLights) throws BaseException {
        // Copied so that sorting leaves the caller's list untouched; a null list means no parts.
        List<HighLight> parts = new ArrayList<>();
        if (highLights != null) {
            parts.addAll(highLights);
        }
        parts.sort(Comparator.comparingInt(HighLight::getStart));
        int pos = 0;
        for (HighLight part : parts) {
            // Parts must be non-empty, lie within the sample and not overlap: [0,4) followed by
            // [3,6) fails, since 3 is before 4.
            if (part.getStart() < pos || part.getEnd() <= part.getStart() || part.getEnd() > sample.length()) {
                throw new ParameterInvalidException(110001);
            }
            pos = part.getEnd();
        }
        String regex = buildRegex(sample, parts, false);
        Matcher matcher = Pattern.compile(regex).matcher(sample);
        if (matcher.matches()) {
            for (int i = 0; i < parts.size(); i++) {
                // Group i+1 must land exactly on part i. With the sample 1234 and part [1,2), the
                // loose ^\d+(\d+?)\d+$ captures 3 at [2,3), so the exact ^1(\d{1})34$ is returned
                // instead.
                if (matcher.start(i + 1) != parts.get(i).getStart() || matcher.end(i + 1) != parts.get(i).getEnd()) {
                    return buildRegex(sample, parts, true);
                }
            }
            return regex;
        }
        // If the loose form does not match the sample at all, the exact form is returned.
        return buildRegex(sample, parts, true);
    }

    /**
     * Each sample with its parts highlighted (see PART), ready for genRegex.
     */
    @Override
    public List<GenRegexRequest> parse(ParseRequest request) {
        List<GenRegexRequest> result = new ArrayList<>();
        for (String sample : request.getSamples()) {
            List<HighLight> parts = new ArrayList<>();
            // A null sample is scanned as empty and gets no parts, though the request still
            // carries the null sample.
            Matcher matcher = PART.matcher(StringUtils.defaultString(sample));
            while (matcher.find()) {
                for (int g = 1; g <= matcher.groupCount(); g++) {
                    if (matcher.group(g) != null && matcher.end(g) > matcher.start(g)) {
                        parts.add(new HighLight(matcher.start(g), matcher.end(g)));
                    }
                }
            }
            result.add(new GenRegexRequest(sample, parts));
        }
        return result;
    }

    @Override
    public ParseRuleVO getParseRuleById(String id) {
        ParseRule rule = parseRuleRepository.findOne(id);
        return rule == null ? null : RuleSupport.copy(rule, new ParseRuleVO());
    }

    /**
     * Writes the text before each part with literal, then the part as a group, then the tail,
     * anchored by ^ and $. The part's class is \d when it is all digits, \S when it has no
     * whitespace, and any character otherwise. The loose form repeats the class lazily and the
     * exact form by the part's length, so 42 gives (\d+?) or (\d{2}).
     */
    private static String buildRegex(String sample, List<HighLight> parts, boolean exact) {
        StringBuilder regex = new StringBuilder("^");
        int pos = 0;
        for (HighLight part : parts) {
            regex.append(literal(sample.substring(pos, part.getStart()), exact));
            String text = sample.substring(part.getStart(), part.getEnd());
            regex.append('(').append(text.matches("\\d+") ? "\\d" : text.matches("\\S+") ? "\\S" : ".")
                    .append(exact ? "{" + text.length() + "}" : "+?").append(')');
            pos = part.getEnd();
        }
        return regex.append(literal(sample.substring(pos), exact)).append('$').toString();
    }

    private static String literal(String text, boolean exact) {
        StringBuilder regex = new StringBuilder();
        Matcher token = TOKEN.matcher(text);
        while (token.find()) {
            // Loose mode widens each whitespace run to \s+ and each digit run to \d+; exact mode
            // keeps every token as written.
            if (!exact && token.group(1) != null) {
                regex.append("\\s+");
            } else if (!exact && token.group(2) != null) {
                regex.append("\\d+");
            } else {
                // Regex metacharacters get a backslash so the text matches literally, e.g. a.b
                // becomes a\.b.
                regex.append(token.group().replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0"));
            }
        }
        return regex.toString();
    }
}
