/*
 * Abstract base for report resources backed by a stored entity. It exposes the report's name,
 * query, projects, owner, visibility group, pin flag, status and refresh settings. Read and update
 * checks are delegated to the XdReport entity for the logged-in user. updateFrom copies the
 * incoming fields, resolving the group and projects through secured lookups, and sets the owner
 * only on a new entity.
 */
package jetbrains.youtrack.reports.impl.gap

import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.charisma.main.doInRootServletUrl
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.smartui.watchFolder.SpecialFolders
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.update
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.OneWayDelegateImpl
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.LinkDatabaseEntities
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.youtrack.gaprest.db.resource.ChildLinkSequenceResourceFactory
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.findSecured
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportPin
import kotlinx.dnq.toXd
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

abstract class Report<T : ReportData> : XdDatabaseEntity(), Secured {
    companion object {
        /**
         * A lambda, so each call builds a fresh one-way link delegate whose target entities are
         * wrapped as BundleElement.
         */
        internal val valuesDelegateFactory: () -> OneWayDelegateImpl<Report<*>, BundleElement> = {
            OneWayDelegateImpl<Report<*>, BundleElement>({ source, name, type -> object : LinkDatabaseEntities<Report<*>, BundleElement>(source, name, type) {
                override fun wrapTarget(type: KClass<out BundleElement>, entity: Entity): BundleElement {
                    return BundleElement.wrap(entity)
                }
            } }, BundleElement::class, LinkMetaData(null, ChildLinkSequenceResourceFactory()))
        }

        // pin state is kept per logged-in user
        val pinnedDelegate: PropertyDelegate<Report<*>, Boolean>
            get() = object : PropertyDelegate<Report<*>, Boolean>() {
                // The getter creates a new delegate object on every access. Reads and writes go
                // straight to XdReportPin for this report and the current user, so the flag lives
                // outside the report entity.
                override fun getValue(thisRef: Report<*>, property: KProperty<*>): Boolean {
                    return XdReportPin.isPinned(thisRef.entity.toXd<XdReport<*>>(), loggedInUser.toXd<XdUser>())
                }

                override fun setValue(thisRef: Report<*>, property: KProperty<*>, value: Boolean) {
                    XdReportPin.setPinned(thisRef.entity.toXd<XdReport<*>>(), loggedInUser.toXd<XdUser>(), value)
                }
            }
    }

    override val xdEntity: XdReport<*>
        get() = this.entity.toXd()

    var name by string()
    open var projects: Collection<Project> by directed_many(Project::class)
    open var query by string()
    /**
     * Subclasses may override this to derive a different query; by default it is the stored query.
     */
    open val effectiveQuery: String? get() = query
    /**
     * The URL combines the entity's projects with effectiveQuery, so overrides of effectiveQuery
     * change the link too.
     */
    open val effectiveQueryUrl: String get() = doInRootServletUrl { SpecialFolders.getUrl(xdEntity.projects.entityIterable, effectiveQuery) }
    var owner: User? by directed(User::class)
    /**
     * This is false when there is no owner, because a null entity never equals the logged-in user.
     */
    open val own: Boolean get() = owner?.entity == loggedInUser
    var visibleTo: UserGroup? by directed(UserGroup::class)
    var pinned by delegate { pinnedDelegate }
    open val status: ReportStatus by editableDelegate { XodusDatabase.wrap(ReportStatus::class, entity) }
    /**
     * Reading data throws unless a subclass overrides it.
     */
    open val data: T? get() = throw UnsupportedOperationException()
    open var invalidationInterval by long()
    open val lastCalculated by long()

    override fun canAccess() = xdEntity.canRead(loggedInUser.toXd<XdUser>())
    override fun canUpdate() = xdEntity.canUpdate(loggedInUser.toXd<XdUser>())

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        listOf(Report<*>::name, Report<*>::query, Report<*>::pinned, Report<*>::invalidationInterval).forEach { apply(that, it) }
        // The incoming group is looked up through findSecured instead of being used as is; a null
        // group gives null from the lambda.
        apply(that, Report<*>::visibleTo) { it.visibleTo?.let { visibleTo -> UserGroup.findSecured(visibleTo) } }
        // Owner is absent from the copied fields, so it is set once, at creation, to the creating
        // user.
        if (entity.isNew) {
            owner = XodusDatabase.wrap(User::class.java, loggedInUser)
        }

        // Each incoming project is resolved through findSecured before it replaces the collection.
        applyCollection(that, Report<*>::projects) { it.projects.map { it.findSecured() } }
        // Status is a val, so it is changed through update rather than assigned.
        update(that, Report<*>::status)
    }
}
