/*
 * A group item; it adds no fields or constructors to the base.
 */
package com.vallenia.Fragments.Items.SubModels;

import com.vallenia.models.ItemObjectBase;

public class ItemGroup extends ItemObjectBase {
}
