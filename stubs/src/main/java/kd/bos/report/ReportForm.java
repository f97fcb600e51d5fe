/*
 * Stand-in for the host platform: runs a report form. The form's metadata, /<formId>.json on the
 * class path, lists its filter fields (name, type: text, date, combo, basedata or mulbasedata,
 * and the base entity) and its columns (key, the base entity of a basedata column, or children for
 * a column group). The host builds the model and view from it, runs the form plug-in's events,
 * queries through a list-data plug-in made afresh for each query, and passes cell clicks and F7
 * openings to the listeners.
 */
package kd.bos.report;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

public class ReportForm {

    private final List<FieldProp> fields = new ArrayList<>();
    private final JSONArray columnMetas;
    private final Map<String, String> basedataColumns = new HashMap<>();
    private final AbstractReportFormPlugin formPlugin;
    private final Supplier<? extends AbstractReportListDataPlugin> listPlugin;
    private final ReportList reportList = new ReportList();
    private final IFormView view;

    /**
     * Builds the model and view of the form; values may be set before open(). The form plug-in may be
     * null; listPlugin makes the list-data plug-in of each query.
     */
    public ReportForm(String formId, AbstractReportFormPlugin formPlugin, Supplier<? extends AbstractReportListDataPlugin> listPlugin) {
        JSONObject meta;
        try (InputStream in = ReportForm.class.getResourceAsStream("/" + formId + ".json")) {
            meta = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        this.formPlugin = formPlugin == null ? new AbstractReportFormPlugin() { } : formPlugin;
        this.listPlugin = listPlugin;
        Map<String, Object> controls = new HashMap<>();
        controls.put("reportlistap", reportList);
        JSONArray fieldMetas = meta.getJSONArray("fields");
        for (int i = 0; i < fieldMetas.size(); i++) {
            JSONObject fieldMeta = fieldMetas.getJSONObject(i);
            FieldProp field = new FieldProp(fieldMeta.getString("name"), fieldMeta.getString("entity"),
                    "mulbasedata".equals(fieldMeta.getString("type")));
            fields.add(field);
            if (field.getEntity() != null) {
                controls.put(field.getName(), new BasedataEdit(field.getEntity()));
            }
        }
        columnMetas = meta.getJSONArray("columns");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId(meta.getString("appId"));
        view = new IFormView(new IDataModel(formId, fields, this.formPlugin::propertyChanged), parameter, controls);
        this.formPlugin.setView(view);
    }

    /** Opens the form: registerListener, beforeBindData and afterBindData. */
    public ReportForm open() {
        EventObject e = new EventObject(view);
        formPlugin.registerListener(e);
        formPlugin.beforeBindData(e);
        formPlugin.afterBindData(e);
        return this;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IFormView getView() {
        return view;
    }

    /**
     * Runs a query on the model's values; false when verifyQuery stops it. The rows and columns go
     * to the report list.
     */
    public boolean query() throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        for (FieldProp field : fields) {
            param.getFilter().addFilterItem(field.getName(), filterValue(getModel().getValue(field.getName())));
        }
        if (!formPlugin.verifyQuery(param)) {
            return false;
        }
        formPlugin.beforeQuery(param);
        AbstractReportListDataPlugin plugin = listPlugin.get();
        DataSet dataSet = dataSet(plugin, param);
        List<AbstractReportColumn> columns = plugin.getColumns(columns(columnMetas));
        formPlugin.afterCreateColumn(new CreateColumnEvent(reportList, param, columns));
        reportList.setColumns(columns);
        reportList.setRows(rows(dataSet, basedataColumns));
        return true;
    }

    /** Runs a list-data plug-in on a filter, with no form, and gives its rows. */
    public static DynamicObjectCollection query(AbstractReportListDataPlugin listPlugin, FilterInfo filter) throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        return rows(dataSet(listPlugin, param), Map.of());
    }

    /** The last query's rows, basedata columns loaded as records. */
    public DynamicObjectCollection getRows() {
        return reportList.getRows();
    }

    public List<AbstractReportColumn> getColumns() {
        return reportList.getColumns();
    }

    /** A click on a report cell, passed to the list's hyperlink listeners. */
    public void click(int rowIndex, String fieldName) {
        for (HyperLinkClickListener listener : reportList.getHyperClickListeners()) {
            listener.hyperLinkClick(new HyperLinkClickEvent(reportList, rowIndex, fieldName));
        }
    }

    /** Opens the F7 of a basedata field: the base entity's records under the filters its listeners set. */
    public List<DynamicObject> openF7(String fieldName) {
        BasedataEdit edit = (BasedataEdit) view.getControl(fieldName);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(edit.getEntity());
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(new BeforeF7SelectEvent(edit, parameter));
        }
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        filters.add(parameter.getListFilterParameter().getFilter());
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(edit.getEntity(), filters.toArray(new QFilter[0])).values());
    }

    /** A multi-basedata value becomes the collection of its records; others stay as they are. */
    private static Object filterValue(Object value) {
        if (!(value instanceof DynamicObjectCollection)) {
            return value;
        }
        DynamicObjectCollection records = new DynamicObjectCollection();
        for (DynamicObject entry : (DynamicObjectCollection) value) {
            records.add(entry.getDynamicObject("fbasedataid"));
        }
        return records;
    }

    private static DataSet dataSet(AbstractReportListDataPlugin listPlugin, ReportQueryParam param) throws Throwable {
        listPlugin.setQueryParam(param);
        DataSet dataSet = listPlugin.queryDataSet(param);
        if (listPlugin instanceof AbstractTmcTreeReportDataPlugin) {
            dataSet = ((AbstractTmcTreeReportDataPlugin) listPlugin).reDealResultDataSet(dataSet, param);
        }
        return dataSet;
    }

    /** New columns from the metadata, noting the basedata columns' entities. */
    private List<AbstractReportColumn> columns(JSONArray metas) {
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (int i = 0; i < metas.size(); i++) {
            JSONObject meta = metas.getJSONObject(i);
            AbstractReportColumn column;
            if (meta.containsKey("children")) {
                ReportColumnGroup group = new ReportColumnGroup();
                group.getChildren().addAll(columns(meta.getJSONArray("children")));
                column = group;
            } else {
                column = new ReportColumn();
                if (meta.containsKey("entity")) {
                    basedataColumns.put(meta.getString("key"), meta.getString("entity"));
                }
            }
            column.setFieldKey(meta.getString("key"));
            columns.add(column);
        }
        return columns;
    }

    /** The data set's rows, the basedata columns loaded as records. */
    private static DynamicObjectCollection rows(DataSet dataSet, Map<String, String> basedataColumns) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (dataSet == null) {
            return rows;
        }
        Field[] fields = dataSet.getRowMeta().getFields();
        DynamicObjectType type = new DynamicObjectType("reportrow");
        for (Row row : dataSet) {
            DynamicObject record = new DynamicObject(type);
            for (int i = 0; i < fields.length; i++) {
                String entity = basedataColumns.get(fields[i].getName());
                Object value = row.get(i);
                record.set(fields[i].getName(), entity == null || value == null ? value
                        : BusinessDataServiceHelper.loadSingleFromCache(value, EntityMetadataCache.getDataEntityType(entity)));
            }
            rows.add(record);
        }
        return rows;
    }
}
