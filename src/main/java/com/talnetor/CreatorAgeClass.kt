/*
 * Age classes that tell adult creators apart from junior ones.
 */
package com.talnetor

enum class CreatorAgeClass {
    ADULT,
    JUNIOR
}
