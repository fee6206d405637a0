package com.midavel.android.classes;

import com.midavel.android.adapters.ListAdapter;
import com.midavel.android.lists.TableSettings;
import com.google.common.collect.ComparisonChain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Инкапсулирует в себе логику заполнения данных в LIST и TABLE,
 * Для перенаправления данных адаптеру таблиц.
 */
public class ListDataRecognizer {
    // оригинальные данные для парсинга
    public JSONObject origJsonData = new JSONObject();

    // загруженные данные
    private HashMap<String, ListAdapter.ItemList> data = new HashMap<>();
    // список категорий данных
    private ArrayList<String> categories = new ArrayList<>();
    // названия категорий
    private HashMap<String, String> categoryNames = new HashMap<>();
    // разделы (группы)
    private HashMap<String, ArrayList<JSONObject>> sections = new HashMap<>();
    // выбранные элементы
    private HashMap<String, ListAdapter.ItemList> selectedData = new HashMap<>();
    // индекс букв элементов
    private HashMap<String, char[]> indexData = new HashMap<>();
    private String footer = "";

    private TableSettings settings = null;


    /** конструктор по умолчанию для возможности использования без инициализации */
    public ListDataRecognizer() {

    }


    /**
     * конструктор обьекта распознавателя данных
     * @param data - JSON-данные (array или object)
     * @param tableSettings - настройки таблицы
     */
    public ListDataRecognizer(JSONObject data, TableSettings tableSettings) {
        origJsonData = data;
        settings = tableSettings;
    }


    public HashMap<String, ListAdapter.ItemList> getSelectedData() {
        return selectedData;
    }


    public ListAdapter.ItemList getCategorySelectedData(String category) {
        return category != null && selectedData.containsKey(category)
            ? selectedData.get(category)
            : new ListAdapter.ItemList();
    }


    /**
     * начать преобразовывание (парсинг) исходных данных
     */
    public void parse() {
        if (origJsonData != null && origJsonData.has("data")) {

            // инициализировать (обнулить переменные)
            this.data = new HashMap<>();
            this.categories = new ArrayList<>();
            this.categoryNames = new HashMap<>();
            this.sections = new HashMap<>();
            this.selectedData = new HashMap<>();

            // словарь с данными
            JSONObject jsonData = null;
            JSONObject jsonSections = null;

            try {
                // берем данные (или массив или словарь)
                Object tmpData = this.origJsonData.opt("data");

                // берем названия разделов
                JSONObject tmpCategoryNames = this.origJsonData.optJSONObject("names");

                // берем разделы/группы (если есть)
                JSONObject tmpSections = this.origJsonData.optJSONObject("sections");

                if (tmpData != null) {

                    if (tmpData instanceof JSONObject) {
                        jsonData = (JSONObject) tmpData;
                    } else {
                        jsonData = new JSONObject();
                        // A non-object "data" value is wrapped under one synthetic category key so
                        // the loop below treats it like a single category.
                        jsonData.put("some_category", tmpData);
                    }

                    // разбираем все имена категорий и их названия
                    for (int i = 0; i < jsonData.length(); i++) {
                        categories.add(jsonData.names().getString(i));

                        // установить имя
                        if (tmpCategoryNames != null && tmpCategoryNames.length() > 0 && tmpCategoryNames.has(jsonData.names().getString(i)))
                            categoryNames.put(
                                jsonData.names().getString(i),
                                tmpCategoryNames.optString(jsonData.names().getString(i), "")
                            );
                    }
                }

                if (tmpSections != null) {
                    if (tmpSections instanceof JSONObject) {
                        jsonSections = tmpSections;
                    } else {
                        jsonSections = new JSONObject();
                        jsonSections.put("some_category", tmpSections);
                    }
                }

            } catch (JSONException e1) {
                // TODO debug messages
                e1.printStackTrace();
            }

            if (this.origJsonData.has("TABLE_SETTINGS")) {
                // если есть настройки, устанавливаем
                this.footer = this.origJsonData.optJSONObject("TABLE_SETTINGS").optString("footer");
            }


            // data was just reassigned to a new map, so this check never returns here; an
            // exception above leaves jsonData null and the loop over categories empty.
            if (this.data == null) {
                // TODO debug message
                return;
            }

            // по всем категориям
            for (int i = 0; i < this.categories.size(); i++) {
                // выбираем название категории
                String category = this.categories.get(i);

                // парсим данные в массив
                JSONArray jsonCategoryItems = jsonData.optJSONArray(category);

                // устанавливаем по полученной категории пустые данные
                this.selectedData.put(category, new ListAdapter.ItemList());
                this.data.put(category, new ListAdapter.ItemList());

                // если не смогли распарсить в массив, пропускаем категорию
                if (jsonCategoryItems == null) {
                    continue;
                }

                // если есть данные по секциям,
                // устанавливаем и парсим в массив
                if (jsonSections != null && jsonSections.has(category)) {
                    JSONArray jsonCategorySections = jsonSections.optJSONArray(category);

                    // перегоняем массив в ArrayList
                    ArrayList<JSONObject> categorySections = new ArrayList<>();
                    for (int j = 0; j < jsonCategorySections.length(); j++) {
                        categorySections.add(jsonCategorySections.optJSONObject(j));
                    }

                    this.sections.put(category, categorySections);
                }

                // заполнить список данных элементами
                char[] indexChars = new char[0];

                // по всем итемам
                for (int j = 0; j < jsonCategoryItems.length(); j++) {
                    JSONObject cell = jsonCategoryItems.optJSONObject(j);

                    if (cell == null) {
                        continue;
                    }

                    String name = cell.optString("NAME");

                    // Items flagged OUTSECTION are dropped entirely unless the settings allow
                    // them, so they reach neither the index, the selection nor the data.
                    if (!this.settings.getOutSection() && cell.optBoolean("OUTSECTION")) {
                        continue;
                    }

                    // заполняем индекс
                    if (name.length() > 0) {
                        // The index holds each distinct upper-cased first letter once; for names
                        // "apple", "Avocado", "beet" it becomes {'A','B'} after sorting.
                        char firstChar = name.toUpperCase().charAt(0);
                        if (!ArrayUtils.contains(indexChars, firstChar)) {
                            indexChars = ArrayUtils.add(indexChars, firstChar);
                        }
                    }

                    // если нужно заполить выбранными элементами,
                    // закидываем в отдельный массив selectedData
                    if (this.settings.getSelectedIn().has(category) && cell.has("ID")) {
                        String cellId = cell.optString("ID");

                        // берем по категории элементы и парсим
                        JSONArray jsonSelectedCategoryItems = this.settings.getSelectedIn().optJSONArray(category);

                        // если не смогли распарсить, выбранные элементы не заполняем
                        if (jsonSelectedCategoryItems != null) {

                            // по всем выбранным элементам
                            for (int k = 0; k < jsonSelectedCategoryItems.length(); k++) {

                                // проверяем
                                if (jsonSelectedCategoryItems.optString(k).equalsIgnoreCase(cellId)) {
                                    // при совпаденнии добавляем его в массив
                                    ListAdapter.ItemList selectedCategoryItems = this.selectedData.get(category);
                                    selectedCategoryItems.add(new ListAdapter.Item(cell, category));

                                    // обновляем словарь
                                    this.selectedData.put(category, selectedCategoryItems);
                                }
                            }
                        }
                    }

                    // добавляем к данным, если элемент не пустой
                    if (name.length() > 0)
                        this.data.get(category).add(new ListAdapter.Item(cell, category));
                }

                Arrays.sort(indexChars);
                this.indexData.put(category, indexChars);

                // преобразовываем данные таблицы
                ArrayList<JSONObject> categorySections = this.sections.get(category);
                // Grouping by sections replaces the item list with only items whose SECTION_ID
                // matches a known section; items without one are dropped.
                if (this.settings.getUseSections() && categorySections != null) {
                    // если доступны секции
                    this.data.put(
                        category,
                        this.getTransformBySections(
                            this.data.get(category),
                            categorySections
                        )
                    );
                }
            }
        }

        // This runs even when parse skipped everything, so settings must be set before calling
        // parse, not only the data.
        if (this.settings.isUseAlphabet()) {
            for (List<ListAdapter.Item> segment : this.data.values()) {
                // OUTSECTION items sort first, then by title; sorting after the section transform
                // reorders items across sections.
                Collections.sort(
                    segment,
                    (lhs, rhs) -> ComparisonChain
                        .start()
                        .compare(
                            lhs,
                            rhs,
                            ListDataRecognizer::compareItemsByOutsection
                        )
                        .compare(
                            lhs,
                            rhs,
                            ListDataRecognizer::compareItemsByTitle
                        )
                        .result()
                );
            }
        }
    }


    static int compareItemsByOutsection(ListAdapter.Item lhs, ListAdapter.Item rhs) {
        int outsectionLhs = lhs.data.optBoolean("OUTSECTION") ? 1 : 0;
        int outsectionRhs = rhs.data.optBoolean("OUTSECTION") ? 1 : 0;
        // Returns 1, 0 or -1, so subtraction cannot overflow; a true flag on lhs gives a negative
        // result and sorts it earlier.
        return outsectionRhs - outsectionLhs;
    }


    static int compareItemsByTitle(ListAdapter.Item lhs, ListAdapter.Item rhs) {
        return lhs.title.compareTo(rhs.title);
    }


    /**
     * преобразиовывает данные TABLE, используя секции
     * @param data - текущие данные
     * @param sections - секции
     * @return преобразованные данные
     */
    public ListAdapter.ItemList getTransformBySections(ListAdapter.ItemList data, ArrayList<JSONObject> sections) {
        ListAdapter.ItemList sortedData = new ListAdapter.ItemList();

        // бежим по разделам
        for (int j = 0; j < sections.size(); j++) {
            String ID = null;

            try {
                ID = sections.get(j).getString("ID");
            } catch (JSONException ignored) {}

            // A section without an ID, or with a non-string ID, contributes nothing.
            if (ID == null) {
                // если ID не найден, пропускаем раздел и переходим к следующему
                continue;
            }

            for (ListAdapter.Item item : data) {
                if (!item.data.has("SECTION_ID")) {
                    // если не найден параметр SECTION_ID, пропускаем итерацию
                    continue;
                }

                try {
                    // Section and item IDs are compared case-insensitively as strings.
                    if (ID.equalsIgnoreCase(item.data.getString("SECTION_ID"))) {
                        // если совпадает, просто добавляем в конечную позицию
                        sortedData.add(sortedData.size(), item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return sortedData;
    }






    /**
     * Получить все данные
     * @return HashMap<String, ListAdapter.ItemList>
     */
    public HashMap<String, ListAdapter.ItemList> getItems() {
        return this.data;
    }


    /**
     * Получить данные категории
     * @param category - название категории
     * @return ItemList
     */
    public ListAdapter.ItemList getCategoryItems(String category) {
        return category == null
            ? new ListAdapter.ItemList()
            : this.data.containsKey(category)
                ? this.data.get(category)
                : new ListAdapter.ItemList();
    }


    /** Получить разделы (секции) отчета */
    public HashMap<String, ArrayList<JSONObject>> getSections() {
        return sections;
    }


    /** Получить секции заданной категории */
    public ArrayList<JSONObject> getCategorySections(String category) {
        // Returns the stored list itself when present, so callers share and can modify the
        // parser's state.
        return category == null
            ? new ArrayList<>()
            : this.sections.containsKey(category)
                ? this.sections.get(category)
                : new ArrayList<>();
    }


    public char[] getCategoryIndex(String category) {
        return category == null
            ? new char[0]
            : this.indexData.containsKey(category)
                ? this.indexData.get(category)
                : new char[0];
    }


    /** Получить список категорий */
    public ArrayList<String> getCategories() {
        return this.categories;
    }


    /** Получить словарь с названиями для категорий (если есть) */
    public HashMap<String, String> getCategoryNames() {
        return this.categoryNames;
    }


    /** Получить название категории */
    public String getCategoryName(String category) {
        // A null category yields "Unknown", while a category with no stored name yields null;
        // callers must handle both.
        return category == null
            ? "Unknown"
            : this.categoryNames.containsKey(category) ? this.categoryNames.get(category) : null;
    }


    /** Получить значение footer */
    public String getFooter() {
        return this.footer;
    }


    /** Установить значение footer */
    public void setFooter(String footer) {
        this.footer = footer;
    }


    /** Установить настройки */
    public void setSettings(TableSettings tableSettings) {
        this.settings = tableSettings;
    }


    /** Установить исходные данные таблицы */
    public void setOrigJsonData(JSONObject jsonData) {
        this.origJsonData = jsonData;
    }
}
