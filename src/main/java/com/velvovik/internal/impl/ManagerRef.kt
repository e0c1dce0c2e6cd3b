/*
 * Holds a manager id so AdErrors can derive its settings key.
 */
package com.velvovik.internal.impl

class ManagerRef(val managerId: String)
