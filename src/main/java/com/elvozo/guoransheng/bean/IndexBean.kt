/*
 * Immutable data holders for an index response: a status code and message wrap a Data payload of
 * three model lists, each entry with titles, a jUrl string and its own file list. Equality, copy
 * and toString come from the constructor properties.
 */
package com.elvozo.guoransheng.bean

data class IndexBean(
    val code: Int,
    val data: Data,
    val msg: String
) {
    /**
     * The three lists each hold their own model type, though all three declare identical
     * properties.
     */
    data class Data(
        val carouselModel: List<CarouselModel>,
        val classifyModel: List<ClassifyModel>,
        val functionModel: List<FunctionModel>
    ) {
        data class CarouselModel(
            val files: List<File>,
            val id: Int,
            val jUrl: String,
            val subTitle: String,
            val title: String
        ) {
            /**
             * Each model nests its own File type, so a CarouselModel.File is a different type from
             * a ClassifyModel.File despite matching fields.
             */
            data class File(
                val id: Int,
                val name: String,
                val projectId: Int,
                val url: String
            )
        }

        data class ClassifyModel(
            val files: List<File>,
            val id: Int,
            val jUrl: String,
            val subTitle: String,
            val title: String
        ) {
            data class File(
                val id: Int,
                val name: String,
                val projectId: Int,
                val url: String
            )
        }

        data class FunctionModel(
            val files: List<File>,
            val id: Int,
            val jUrl: String,
            val subTitle: String,
            val title: String
        ) {
            data class File(
                val id: Int,
                val name: String,
                val projectId: Int,
                val url: String
            )
        }
    }
}
