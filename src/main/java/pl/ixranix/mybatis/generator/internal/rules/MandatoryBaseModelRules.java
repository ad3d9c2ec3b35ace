package pl.ixranix.mybatis.generator.internal.rules;

import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.internal.rules.ConditionalModelRules;

/**
 * Model nie jest polimorficzny mimo, że sugeruje to schemat - wynika to z
 * niezbyt logicznie zaplanowanej architektury MyBatis Generator Eclipse Plugin:
 * <p>
 * - Criteria klasa potrzebuje wskazania na konkretny model, źródło:
 * Introspected Column
 * <p>
 * - niestety typy kolumn z Introspected Column to zawsze konkretne wystąpienia
 * klas w postaci (getType().getJavaType()) a nie całych deklaracji klas jak w
 * niektórych miejscach dokumentacji.
 * <p>
 * - z kolei ConditionalModelRules wyklucza klasę bazową z grupy generacji
 * (generateBaseRecordClass) jeżeli model nie jest polimorficzny - podczas
 * operacji generacji modeli jest więc mimo wszystko potrzebne.
 */
public class MandatoryBaseModelRules extends ConditionalModelRules {

    /**
     * The table's rules are replaced with this class in GenMirrorPlugin.initialized, so every
     * table it handles uses this override.
     */
    public MandatoryBaseModelRules(IntrospectedTable introspectedTable) {
        super(introspectedTable);
    }

    @Override
    public boolean generateBaseRecordClass() {
        // Always true, so the base record class is produced for every table, whatever
        // ConditionalModelRules would decide from its columns.
        return true;
    }
}
