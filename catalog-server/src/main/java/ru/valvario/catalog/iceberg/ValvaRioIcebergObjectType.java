package ru.valvario.catalog.iceberg;

import java.util.Optional;

/**
 * Типы объектов каталога ValvaRio.
 */
public enum ValvaRioIcebergObjectType {
    /** Таблица Iceberg. */
    TABLE("table"),

    /** Представление. */
    VIEW("view"),

    /** Материализованное представление ValvaRio. */
    VALVARIO_MATERIALIZED_VIEW("valvario-materialized-view");

    private final String caption;

    ValvaRioIcebergObjectType(String caption) {
        this.caption = caption;
    }

    /**
     * Возвращает строковое обозначение типа объекта.
     *
     * @return строка, например <code>"table"</code>
     */
    public String caption() {
        return caption;
    }

    /**
     * Находит тип объекта по строковому обозначению (без учёта регистра).
     *
     * @param caption строковое обозначение
     * @return соответствующий тип или <code>Optional.empty()</code>
     */
    public static Optional<ValvaRioIcebergObjectType> parse(String caption) {
        for (var value : values()) {
            // equalsIgnoreCase returns false for null, so a null caption reaches the empty result.
            // "TABLE" and "Table" both give TABLE.
            if (value.caption().equalsIgnoreCase(caption)) {
                return Optional.of(value);
            }
        }

        // An unknown caption yields empty rather than an exception, so the caller chooses the
        // fallback.
        return Optional.empty();
    }
}
