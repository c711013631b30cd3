/*
 * Checks core data-entity behaviour: DynamicObject values held through their DynamicObjectType,
 * the types OrmUtils derives from annotated classes, and LocaleString picking the item of the
 * request's language.
 */
package kd.bos.dataentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.bizrule.OpBizRuleType;
import kd.bos.entity.operate.bizrule.OpBizRuleTypes;
import kd.bos.lang.Lang;

class DataEntityCoreTest {

    @Test
    void dynamicObjectStoresValuesThroughItsType() {
        DynamicObjectType type = new DynamicObjectType("bd_demo");
        DynamicSimpleProperty id = new DynamicSimpleProperty("id", Long.class);
        id.setPrimaryKey(true);
        type.addProperty(id);
        type.addProperty(new DynamicSimpleProperty("number", String.class));
        DynamicObject obj = new DynamicObject(type);
        obj.set("id", 7L);
        obj.set("number", "N-1");
        // A property added after the object was created still gets a slot.
        type.addProperty(new DynamicSimpleProperty("late", String.class));
        obj.set("late", "x");
        // getPkValue reads the property marked as primary key, here id.
        assertEquals(7L, obj.getPkValue());
        assertEquals("N-1", obj.getString("number"));
        assertEquals("x", obj.get("late"));
        // Reading a name the type lacks throws rather than giving null.
        assertThrows(IllegalArgumentException.class, () -> obj.get("missing"));

        DynamicObject copy = new DynamicObject(type);
        // memberClone gives the copy storage of its own: setting number on the copy leaves the
        // original's N-1.
        copy.setDataStorage(obj.getDataStorage().memberClone());
        copy.set("number", "N-2");
        assertEquals("N-1", obj.getString("number"));
        assertEquals("N-2", copy.getString("number"));
    }

    @Test
    void ormUtilsDescribesAnnotatedGetters() {
        IDataEntityType type = OrmUtils.getDataEntityType(OpBizRuleTypes.class);
        // The derived type is cached per class: a second call gives the same instance.
        assertSame(type, OrmUtils.getDataEntityType(OpBizRuleTypes.class));
        assertEquals("OpBizRuleTypes", type.getName());
        // Only CacheTime and RuleTypes are properties; LoadedLangs is not one.
        assertEquals(2, type.getProperties().size());
        assertTrue(type.getProperties().get("CacheTime") != null);
        ICollectionProperty ruleTypes = (ICollectionProperty) type.getProperties().get("RuleTypes");
        // The collection's item type is the same cached type OrmUtils gives for OpBizRuleType.
        assertSame(OrmUtils.getDataEntityType(OpBizRuleType.class), ruleTypes.getItemType());
        assertNull(type.getProperties().get("LoadedLangs"));

        OpBizRuleTypes instance = (OpBizRuleTypes) type.createInstance();
        // createInstance builds a new object on each call.
        assertNotSame(instance, type.createInstance());
    }

    @Test
    void localeStringFollowsTheRequestLanguage() {
        LocaleString text = new LocaleString("zh_CN", "名称");
        text.setItem("en_US", "Name");
        try {
            RequestContext.getOrCreate().setLang(Lang.en_US);
            assertEquals("Name", text.getLocaleValue());
            RequestContext.getOrCreate().setLang(Lang.zh_TW);
            // There is no zh_TW item, so the zh_CN text is given.
            assertEquals("名称", text.toString());
        } finally {
            // Removing the context keeps the language from carrying over to later tests on this
            // thread.
            RequestContext.remove();
        }
    }
}
