/*
 * Stores enrichment functions, each with a name, alias, description and JavaScript content.
 * Provides create, modify and delete, a filtered paged search, a trial run, and a zipped XML
 * export and import. A trial run evaluates the content as a function and calls it with the
 * request's input. Export writes the `FIELDS` of each function as XML elements into a zip. Import
 * reads back the same layout and checks each entry against earlier entries and the repository,
 * then either reports the problems (check mode) or saves the clean entries. The class-level
 * transaction rolls back on any exception.
 */
package com.ixremex.dataprocess.service.impl;

import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ConflictException;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.utils.ErrorCodeUtils;
import com.ixremex.dataprocess.model.EnrichFunction;
import com.ixremex.dataprocess.repository.EnrichFunctionRepository;
import com.ixremex.dataprocess.service.intf.IEnrichFuncService;
import com.ixremex.dataprocess.service.request.EnrichFuncRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.persistence.criteria.Predicate;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 动态富化函数, 以 JavaScript (Rhino, 只有标准对象, 不能访问 Java) 执行.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class EnrichFuncServiceImpl implements IEnrichFuncService {

    private static final Logger logger = LoggerFactory.getLogger(EnrichFuncServiceImpl.class);

    /**
     * Each function is written as an element with this name, inside a root element with the same
     * name plus "s"; import looks for this name.
     */
    private static final String TAG = "enrichfunction";

    /**
     * Export writes these properties and import reads them back, so changing this list changes the
     * file format in both directions.
     */
    private static final String[] FIELDS = {"funcName", "funcAlias", "description", "content"};

    private static final int NOT_FOUND = 110000;

    private static final int NAME_EXISTS = 140153;

    private static final int ALIAS_EXISTS = 140154;

    private static final int VERIFY_FAILED = 140155;

    @Autowired
    private EnrichFunctionRepository repository;

    @Override
    public String verifyEnrichFunc(EnrichFuncRequest request) throws BaseException {
        // `enter` binds a Rhino context to the current thread; the `exit` in `finally` must always
        // pair with it.
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initSafeStandardObjects();
            // The parentheses turn a function declaration into an expression whose value is the
            // function object. The newline keeps a trailing `//` comment from swallowing the
            // closing parenthesis. The alias is used as the source name in error messages.
            Object func = cx.evaluateString(scope, "(" + request.getContent() + "\n)", request.getFuncAlias(), 1, null);
            if (!(func instanceof Function)) {
                throw verifyFailed("not a function");
            }
            // The function is called with the scope as `this` and the request input as its only
            // argument.
            Object result = ((Function) func).call(cx, scope, scope, new Object[] {request.getInput()});
            // Null and undefined become Java null; anything else goes through JavaScript string
            // conversion, so the number 3 becomes "3".
            return result == null || result instanceof Undefined ? null : Context.toString(result);
        } catch (RhinoException e) {
            // Syntax and runtime script errors are wrapped with their message. Exceptions that are
            // not `RhinoException` propagate unchanged.
            throw verifyFailed(e.getMessage());
        } finally {
            Context.exit();
        }
    }

    @Override
    public int deleteEnrichFunc(List<String> funcIds) {
        // Only ids that exist are deleted and counted; unknown ids are skipped without error.
        int deleted = 0;
        for (String id : funcIds) {
            if (repository.exists(id)) {
                repository.delete(id);
                deleted++;
            }
        }
        return deleted;
    }

    @Override
    public EnrichFuncRequest createEnrichFunc(EnrichFuncRequest request) {
        EnrichFunction func = new EnrichFunction();
        // `funcId` is excluded so the stored entity gets its own identifier. `saveAndFlush` forces
        // the insert before the result is converted.
        BeanUtils.copyProperties(request, func, "funcId");
        return toRequest(repository.saveAndFlush(func));
    }

    @Override
    public EnrichFuncRequest modifyEnrichFunc(String funcId, EnrichFuncRequest request) throws BaseException {
        EnrichFunction func = repository.findOne(funcId);
        if (func == null) {
            throw new ObjectNotFoundException(NOT_FOUND);
        }
        // Matches on the record's own id are ignored, so a function can keep its own name and
        // alias. Any other record holding the same name or alias causes a conflict.
        checkUnique(repository.findByFuncName(request.getFuncName()), funcId, NAME_EXISTS);
        checkUnique(repository.findByFuncAlias(request.getFuncAlias()), funcId, ALIAS_EXISTS);
        // Spring's `copyProperties` also copies null values, so null fields in the request
        // overwrite stored ones.
        BeanUtils.copyProperties(request, func, "funcId");
        return toRequest(repository.save(func));
    }

    @Override
    public Page<EnrichFuncRequest> findEnrichFunc(String funcId, String searchKey, String orderColumn, String order,
            int page, int pageSize) throws BaseException {
        Specification<EnrichFunction> where = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // The filters are combined with AND. With neither filter set, `cb.and()` of nothing is
            // always true, so every row matches.
            if (StringUtils.isNotBlank(funcId)) {
                predicates.add(cb.equal(root.get("funcId"), funcId));
            }
            if (StringUtils.isNotBlank(searchKey)) {
                // Backslash, `%` and `_` are escaped with a backslash so they match literally; for
                // example "A_b" becomes "%a\_b%". Lowercasing both sides makes the match
                // case-insensitive, against either the name or the alias.
                String pattern = "%" + searchKey.toLowerCase().replaceAll("[\\\\%_]", "\\\\$0") + "%";
                predicates.add(cb.or(cb.like(cb.lower(root.<String>get("funcName")), pattern, '\\'),
                        cb.like(cb.lower(root.<String>get("funcAlias")), pattern, '\\')));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        return repository.findAll(where, DataManageServiceImpl.pageable(EnrichFunction.class, orderColumn, order,
                page, pageSize, "funcName")).map(this::toRequest);
    }

    @Override
    public List<EnrichFunction> exportEnrichFuncList(List<String> ids) {
        // A null `ids` exports every function sorted by name; otherwise only the given ids are
        // fetched.
        return ids == null ? repository.findAll(new Sort("funcName")) : repository.findAll(ids);
    }

    @Override
    public byte[] exportEnrichFunc(List<EnrichFunction> list, String fileName) throws Exception {
        // A null or empty list yields null rather than an empty archive.
        if (list == null || list.isEmpty()) {
            return null;
        }
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element) document.appendChild(document.createElement(TAG + "s"));
        for (EnrichFunction func : list) {
            Element element = (Element) root.appendChild(document.createElement(TAG));
            BeanWrapper bean = new BeanWrapperImpl(func);
            for (String field : FIELDS) {
                // Null properties are written as empty text, so every function element carries all
                // four child elements.
                element.appendChild(document.createElement(field))
                        .setTextContent(StringUtils.defaultString((String) bean.getPropertyValue(field)));
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The archive holds a single entry, `fileName` plus ".xml". Closing the zip writes its
        // central directory, which must happen before `toByteArray` or the archive would be
        // incomplete.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(fileName + ".xml"));
            transformer.transform(new DOMSource(document), new StreamResult(zip));
        }
        return out.toByteArray();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List importEnrichFunction(byte[] data, boolean check) throws BaseException {
        List<Map<String, String>> items;
        try {
            items = read(data);
        } catch (Exception e) {
            logger.warn("can't read the enrich functions", e);
            ParameterInvalidException error = new ParameterInvalidException(122008);
            // In check mode an unreadable upload is returned as a one-element problem list instead
            // of being thrown.
            if (check) {
                return Collections.singletonList(error);
            }
            throw error;
        }
        List<Object> result = new ArrayList<>();
        Set<String> names = new HashSet<>();
        Set<String> aliases = new HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            EnrichFunction func = new EnrichFunction();
            BeanWrapper bean = new BeanWrapperImpl(func);
            // Only the fields present in the file are set; the rest stay null.
            items.get(i).forEach(bean::setPropertyValue);
            // The position is 1-based, so the third entry is labelled "第3条: ".
            String where = "第" + (i + 1) + "条: ";
            BaseException problem = null;
            // The checks run in order and the first failure wins. A name is added to `names`
            // before the alias is checked, so an entry rejected for its alias still claims its
            // name for later entries.
            if (invalid(func.getFuncName()) || invalid(func.getFuncAlias()) || StringUtils.isBlank(func.getContent())) {
                problem = new ParameterInvalidException(140003, where + "名称与别名不能为空且不能超过32个字符, 内容不能为空");
            } else if (!names.add(func.getFuncName()) || !repository.findByFuncName(func.getFuncName()).isEmpty()) {
                problem = new ConflictException(NAME_EXISTS, where + "名称" + func.getFuncName() + "已存在");
            } else if (!aliases.add(func.getFuncAlias())
                    || !repository.findByFuncAlias(func.getFuncAlias()).isEmpty()) {
                problem = new ConflictException(ALIAS_EXISTS, where + "别名" + func.getFuncAlias() + "已存在");
            }
            // Check mode returns only problems. Import mode saves and returns only entries without
            // a problem and skips the others silently, which is why the list mixes types.
            if (check && problem != null) {
                result.add(problem);
            } else if (!check && problem == null) {
                result.add(toRequest(repository.save(func)));
            }
        }
        return result;
    }

    private EnrichFuncRequest toRequest(EnrichFunction func) {
        EnrichFuncRequest request = new EnrichFuncRequest();
        BeanUtils.copyProperties(func, request);
        return request;
    }

    private static BaseException verifyFailed(String reason) {
        // The message is the registered text for the code, followed by the given reason.
        return new ParameterInvalidException(VERIFY_FAILED, ErrorCodeUtils.getErrorMsg(VERIFY_FAILED) + ": " + reason);
    }

    private static void checkUnique(List<EnrichFunction> same, String funcId, int code) throws ConflictException {
        // An empty list passes; a conflict is raised only if some match has a different id.
        if (same.stream().anyMatch(f -> !f.getFuncId().equals(funcId))) {
            throw new ConflictException(code);
        }
    }

    private static boolean invalid(String name) {
        // A name is invalid when it is blank or longer than 32 characters; 33 characters is
        // rejected.
        return StringUtils.isBlank(name) || name.length() > 32;
    }

    /**
     * The functions of the xml entries of a zip, else of the upload itself as xml.
     */
    private static List<Map<String, String>> read(byte[] data) throws Exception {
        List<byte[]> files = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            // Only non-directory entries whose names end in ".xml" are kept, with a case-sensitive
            // suffix check. `toByteArray` reads just the current entry.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (!entry.isDirectory() && entry.getName().endsWith(".xml")) {
                    files.add(IOUtils.toByteArray(zip));
                }
            }
        }
        // If no xml entries were found, including when the upload is not a zip at all, the raw
        // bytes are parsed as one XML document.
        if (files.isEmpty()) {
            files.add(data);
        }
        List<Map<String, String>> items = new ArrayList<>();
        for (byte[] file : files) {
            // Function elements are found at any depth; the root element's name is not checked.
            NodeList funcs = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(file)).getElementsByTagName(TAG);
            for (int i = 0; i < funcs.getLength(); i++) {
                Map<String, String> item = new HashMap<>();
                for (String field : FIELDS) {
                    // The first descendant with the field's name supplies the trimmed value. A
                    // field with no such element is left out of the map.
                    NodeList values = ((Element) funcs.item(i)).getElementsByTagName(field);
                    if (values.getLength() > 0) {
                        item.put(field, values.item(0).getTextContent().trim());
                    }
                }
                items.add(item);
            }
        }
        return items;
    }
}
