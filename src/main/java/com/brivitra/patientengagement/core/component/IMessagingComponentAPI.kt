package com.brivitra.patientengagement.core.component

/**
 * The messaging component.
 */
interface IMessagingComponentAPI : IComponentAPI {
    /**
     * Where a new message is addressed and what it is about, as the screen that starts it knows.
     */
    interface IMessageProvider
}
