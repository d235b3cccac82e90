/*
 * Pairs an integer id with a name.
 */
package com.nordetro.stodcloud.network

data class Breadcrumb(val id: Int, val name: String)
