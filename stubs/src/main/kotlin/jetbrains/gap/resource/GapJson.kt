// Stand-in for the host REST framework's JSON: REST entities out as their public properties limited by `fields`
// (a comma list, nested in parentheses; without it, every property and nested entities as id and $type), and JSON
// in as a detached instance of the class its `$type` names, knowing which properties were given.
package jetbrains.gap.resource

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.KotlinModule
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AssignableTypeFilter
import javax.ws.rs.BadRequestException
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.KVisibility
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter

object GapJson {
    val mapper: ObjectMapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
    private val nodes = JsonNodeFactory.instance
    private val hidden = setOf("entity", "xdEntity", "detachedValues", "providedProperties", "isDetached", "isAttached", "enumConstantName")

    /** The `fields` tree: name to its nested tree, null for a leaf. */
    fun fields(text: String?): Map<String, Any?>? {
        if (text.isNullOrBlank()) return null
        var i = 0
        fun level(): Map<String, Any?> {
            val result = LinkedHashMap<String, Any?>()
            while (i < text.length && text[i] != ')') {
                val start = i
                while (i < text.length && text[i] !in ",()") i++
                val name = text.substring(start, i).trim()
                var sub: Map<String, Any?>? = null
                if (i < text.length && text[i] == '(') { i++; sub = level(); i++ }
                if (name.isNotEmpty()) result[name] = sub
                if (i < text.length && text[i] == ',') i++
            }
            return result
        }
        return level()
    }

    private fun properties(type: KClass<*>) = type.memberProperties.filter { p ->
        p.visibility == KVisibility.PUBLIC && p.name !in hidden && p.findAnnotation<JsonIgnore>() == null &&
                p.javaField?.getAnnotation(JsonIgnore::class.java) == null && p.javaGetter?.getAnnotation(JsonIgnore::class.java) == null
    }

    private val getter = Regex("(get|is)([A-Z].*)")

    /** The properties, and the public no-argument getX() (and Boolean isX()) functions of REST classes written with Java-style getters as x. */
    private fun readers(type: KClass<*>): Map<String, (Any) -> Any?> = type.memberFunctions.filter { f ->
        f.visibility == KVisibility.PUBLIC && f.parameters.size == 1 && getter.matchEntire(f.name)?.let { it.groupValues[1] == "get" || f.returnType.classifier == Boolean::class } == true &&
                f.findAnnotation<JsonIgnore>() == null && f.returnType.classifier != Unit::class && !(f.returnType.classifier as? KClass<*> ?: Any::class).isSubclassOf(jetbrains.exodus.entitystore.Entity::class)
    }.associate { f -> getter.matchEntire(f.name)!!.groupValues[2].replaceFirstChar { it.lowercase() } to { v: Any -> f.call(v) } } +
            properties(type).associate { p -> p.name to { v: Any -> p.isAccessible = true; @Suppress("UNCHECKED_CAST") (p as KProperty1<Any, *>).get(v) } }

    /** [fields] null: every property here, nested entities as id and $type. */
    fun write(value: Any?, fields: Map<String, Any?>?, top: Boolean = true): JsonNode = when (value) {
        null -> nodes.nullNode()
        is Entity -> nodes.objectNode().also { o ->
            o.put("\$type", value.javaClass.simpleName.ifEmpty { value.javaClass.superclass.simpleName })
            val props = readers(value::class)
            val wanted: Map<String, Any?> = fields ?: if (top) props.keys.associateWith { null } else mapOf("id" to null)
            wanted.forEach { (name, sub) ->
                if (name == "\$type") return@forEach
                val p = props[name] ?: if (name == "id") { v: Any -> (v as Entity).id } else return@forEach
                val v = try {
                    p(value)
                } catch (e: Exception) {
                    if (fields != null) throw e else return@forEach
                }
                @Suppress("UNCHECKED_CAST")
                o.set<JsonNode>(name, write(v, sub as Map<String, Any?>?, false))
            }
        }
        is Map<*, *> -> mapper.valueToTree(value)
        is Iterable<*> -> nodes.arrayNode().also { a -> value.forEach { a.add(write(it, fields, top)) } }
        is Sequence<*> -> write(value.toList(), fields, top)
        is Array<*> -> write(value.toList(), fields, top)
        is Enum<*> -> nodes.textNode(value.name)
        else -> mapper.valueToTree(value)
    }

    private val classes: Map<String, Class<*>> by lazy {
        val scanner = object : ClassPathScanningCandidateComponentProvider(false) {
            override fun isCandidateComponent(beanDefinition: org.springframework.beans.factory.annotation.AnnotatedBeanDefinition) = true
        }
        scanner.addIncludeFilter(AssignableTypeFilter(Entity::class.java))
        scanner.findCandidateComponents("jetbrains").mapNotNull { runCatching { Class.forName(it.beanClassName) }.getOrNull() }
                .filter { !it.isAnonymousClass && it.simpleName.isNotEmpty() }.associateBy { it.simpleName }
    }

    /** A detached instance of [type], or of the class the JSON's $type names. */
    fun read(node: JsonNode, type: KClass<*>): Any? {
        if (node.isNull) return null
        return when {
            type.isSubclassOf(Entity::class) -> readEntity(node, type)
            type.java.isEnum -> (if (node.isObject) (node.get("id") ?: node.get("name")) else node).asText()
                    .let { name -> type.java.enumConstants.first { (it as Enum<*>).name == name } }
            else -> mapper.treeToValue(node, type.java)
        }
    }

    private fun readEntity(node: JsonNode, declared: KClass<*>): Entity {
        val named = node.get("\$type")?.asText()
        val cls = named?.let { classes[it] ?: throw BadRequestException("Unknown \$type $it") } ?: declared.java
        if (!declared.java.isAssignableFrom(cls)) throw BadRequestException("$named is not a ${declared.simpleName}")
        val entity = cls.getDeclaredConstructor().let { it.isAccessible = true; it.newInstance() } as Entity
        val props = cls.kotlin.memberProperties.associateBy { it.name }
        (node as ObjectNode).fields().forEach { (name, value) ->
            if (name == "\$type") return@forEach
            entity.providedProperties.add(name)
            val p = props[name]
            if (name == "id" || p == null) {
                entity.detachedValues[name] = if (value.isValueNode) value.asText() else value
                return@forEach
            }
            val v = convert(value, p.returnType)
            if (p is KMutableProperty1<*, *> && p.visibility == KVisibility.PUBLIC) (p as KMutableProperty1<Any, Any?>).set(entity, v)
            else entity.detachedValues[name] = v
        }
        return entity
    }

    private fun convert(node: JsonNode, type: KType): Any? {
        val cls = type.classifier as KClass<*>
        return if (cls.isSubclassOf(Collection::class) || cls.isSubclassOf(Iterable::class)) {
            val element = type.arguments.firstOrNull()?.type?.classifier as? KClass<*> ?: Any::class
            node.map { read(it, element) }
        } else read(node, cls)
    }
}
