/*
 * Models a fixed set of named rectangle proportions, each with a stable numeric id, a Spanish
 * display name, a long Spanish description, and its long-side to short-side ratio with a
 * precomputed reciprocal. The companion maps a given ratio back to the nearest listed proportion
 * within a small tolerance. It compares against value for ratios above 1 and against inverse for
 * ratios below it. It also turns stored ids back into constants.
 */
package es.jalbelor.monumai.models

import java.io.Serializable
import kotlin.math.abs

/**
 * Constants are declared in ascending order of value, from 1 up to about 2.414.
 */
enum class AspectRatio : Serializable {
    SQUARE, //1/1
    EIGHT_BY_SEVEN,//8/7
    FIVE_BY_FOUR,//5/4
    CORDOVAN,
    ROOT_TWO, //Square diagonal
    THREE_BY_TWO,//3/2
    GOLDEN,
    ROOT_THREE,
    CINEMA,
    DOUBLE_SQUARE, //1/2
    ROOT_FIVE,
    SILVER;


    /**
     * The ids are hardcoded and currently equal declaration order, so reordering or inserting
     * constants would not change them. fromId must stay the exact reverse of this table.
     */
    val id get() = when(this){
        SQUARE -> 0
        EIGHT_BY_SEVEN  -> 1
        FIVE_BY_FOUR -> 2
        CORDOVAN -> 3
        ROOT_TWO -> 4
        THREE_BY_TWO -> 5
        GOLDEN -> 6
        ROOT_THREE -> 7
        CINEMA -> 8
        DOUBLE_SQUARE -> 9
        ROOT_FIVE -> 10
        SILVER -> 11
    }

    /**
     * Spanish label for display; CINEMA shows its ratio as text rather than a word.
     */
    fun getName(): String = when(this){
        SQUARE -> "Cuadrado"
        EIGHT_BY_SEVEN -> "Ocho séptimos"
        FIVE_BY_FOUR -> "Cinco cuartos"
        CORDOVAN -> "Cordobesa"
        ROOT_TWO -> "Raíz de 2"
        THREE_BY_TWO -> "Tres medios"
        GOLDEN -> "Nº áureo"
        ROOT_THREE -> "Raíz de 3"
        CINEMA -> "17:9"
        DOUBLE_SQUARE -> "Doble cuadrado"
        ROOT_FIVE -> "Raíz de 5"
        SILVER -> "Nº de plata"
    }

    /**
     * Long side divided by short side, so never below 1. Irrational ratios are rounded to five
     * decimals, such as GOLDEN at 1.61803 and CINEMA at 1.88889 for 17/9.
     */
    val value get() = when(this){
        SQUARE -> 1f
        EIGHT_BY_SEVEN -> 1.14f
        FIVE_BY_FOUR -> 1.25f
        CORDOVAN -> 1.30656f
        ROOT_TWO -> 1.41421f
        THREE_BY_TWO -> 1.5f
        GOLDEN -> 1.61803f
        ROOT_THREE -> 1.73205f
        CINEMA -> 1.88889f
        DOUBLE_SQUARE -> 2f
        ROOT_FIVE -> 2.23607f
        SILVER -> 2.41421f
    }

    /**
     * Reciprocal of value, rounded to five decimals, which getAspectRatio uses for ratios below 1.
     * EIGHT_BY_SEVEN gives 0.87719, that is 1/1.14 rather than 7/8 = 0.875, so it matches the
     * value table. Changing one table means changing the other.
     */
    val inverse get() = when(this){
        SQUARE -> 1f
        EIGHT_BY_SEVEN -> 0.87719f
        FIVE_BY_FOUR -> 0.8f
        CORDOVAN -> 0.76537f
        ROOT_TWO -> 0.70711f
        THREE_BY_TWO -> 0.66667f
        GOLDEN -> 0.61803f
        ROOT_THREE -> 0.57735f
        CINEMA -> 0.52941f
        DOUBLE_SQUARE -> 0.5f
        ROOT_FIVE -> 0.44721f
        SILVER -> 0.41421f
    }

    /**
     * The when is exhaustive over all constants, so adding a constant without a branch here fails
     * to compile.
     */
    fun explanation(): String = when(this){
        SQUARE -> "Es un cuadrado perfecto."
        EIGHT_BY_SEVEN -> "Es casi un cuadrado, pero alargado escasamente por un lado. Utilizada en pocas ocasiones en la arquitectura, ya que se suele preferir el cuadrado exacto, aparece en algunas construcciones góticas y renacentistas. Tiene un valor exacto en decimal a 1,14."
        FIVE_BY_FOUR -> ""
        THREE_BY_TWO -> ""
        CORDOVAN -> "Se define con el rectángulo cuyos lados tienen la proporción del lado de un octógono regular y su radio (el radio de la circunferencia circunscrita a él), con expresión matemática  1/√(2-√2). Fue descubierta por el arquitecto cordobés Rafael de la Hoz y hecha pública en 1973, tras dos décadas de estudios sobre los monumentos cordobeses, donde la encontró de forma frecuente, y de ahí el nombre. Utilizada sobre todo en el arte hispanomusulmán, su influencia llega a veces hasta otros estilos con los que convive culturalmente, como el gótico o el renacentista. Tiene un valor aproximado en decimal a 1,306."

        ROOT_TWO -> "Es una proporción clásica que proviene de tomar como uno de los lados del rectángulo la diagonal del cuadrado construida sobre el otro lado. Muy utilizada en la arquitectura hispanomusulmana, aparece sin embargo en casi todos los estilos. Tiene un valor aproximado en decimal a 1,414."

        GOLDEN -> "Quizás la más famosa de todas las proporciones, su nombre, la letra griega Φ (Phi), parece provenir de la inicial del escultor griego Fidias. Definida matemáticamente como (1+ √5)/2 , es la solución de una ecuación algebraica asociada a la sucesión recurrente de Fibonacci. Pero su importancia aparece al emerger en numerosas formas de la naturaleza y en la arquitectura clásica desde sus orígenes griegos hasta el renacimiento o el arte contemporáneo.  Se le suele considerar asociada al canon ideal de belleza. Tiene un valor aproximado en decimal a 1,618."

        ROOT_THREE -> "Es una proporción clásica que proviene de tomar como uno de los lados del rectángulo la diagonal de un rectángulo de lados 1 y √2. Su uso se extiende en el renacimiento y barroco, estilizando alzados y  partes arquitectónicas. Tiene un valor aproximado en decimal a 1,732."

        CINEMA -> "Es una proporción asociada a formatos audiovisuales. Fue introducida en 1953 por Universal Pictures, y es el estándar más extendido en salas de cine. Es ligeramente más alargada que el formato 16:9, estándar usado en la televisión de alta definición. Tiene un valor aproximado en decimal a 1,888."

        DOUBLE_SQUARE -> "Es la proporción que resulta de apilar dos cuadrados. Funciona como módulo constructivo cuando se quieren alargar proporciones de forma fácil. Tiene un valor exacto en decimal a 2."

        ROOT_FIVE -> "Es una proporción clásica que proviene de tomar como uno de los lados del rectángulo la diagonal de un cuadrado doble, 1 x 2. Su uso se extiende en el renacimiento y barroco, siendo común en cartelas y otros elementos con forma alargada en vertical o apaisado. Tiene un valor aproximado en decimal a 2,236."

        SILVER -> "Se le conoce como uno de los números metálicos y está asociado a una ecuación algebraica del tipo x2 – 2x - 1 = 0. Una de sus soluciones es  δ = √2+1, que se conoce como el número de plata. Junto con el número de oro, mantiene curiosas propiedades matemáticas, como que su inverso 1/δ = δ-2, similar a lo que ocurre con la razón áurea, en donde 1/δ = δ-1. Tiene un valor aproximado en decimal a 2,414."
    }

    companion object {
        /**
         * Returns the listed ratio nearest to value within 0.03, or null when none is close
         * enough. Only an exact 1f yields SQUARE, so 1.01 or 0.98 return null.
         */
        fun getAspectRatio(value: Float): AspectRatio?{
            if (value == 1f) return SQUARE
            var closestIndex: Int? = null
            var closestDifference = Float.MAX_VALUE
            // CINEMA and SQUARE are left out, so they are never matched here. closestIndex points
            // into this list, not at an AspectRatio id, so reordering it changes only which entry
            // wins a tie.
            val list = listOf(EIGHT_BY_SEVEN, FIVE_BY_FOUR, CORDOVAN, ROOT_TWO, THREE_BY_TWO,
                GOLDEN, ROOT_THREE, DOUBLE_SQUARE, ROOT_FIVE, SILVER)
            list.forEachIndexed { index, aspectRatio ->
                val v = if(value > 1) aspectRatio.value else aspectRatio.inverse
                val d = abs(v - value)
                // The 0.03 bound is inclusive, and the strict < keeps the earlier list entry on an
                // exact tie. For example, 1.27 is 0.02 from FIVE_BY_FOUR but 0.03656 from
                // CORDOVAN, so FIVE_BY_FOUR wins. 1.1 is 0.04 from EIGHT_BY_SEVEN, so it returns
                // null. NaN fails both comparisons and also returns null.
                if(d <= 0.03f && d < closestDifference){
                    closestDifference = d
                    closestIndex = index
                }
            }
            return if (closestIndex != null) list[closestIndex!!] else null
        }

        /**
         * Reverse of id; any number outside 0..11 returns null, so callers must handle a missing
         * constant.
         */
        fun fromId(id: Int) = when(id){
            0 -> SQUARE
            1 -> EIGHT_BY_SEVEN
            2 -> FIVE_BY_FOUR
            3 -> CORDOVAN
            4 -> ROOT_TWO
            5 -> THREE_BY_TWO
            6 -> GOLDEN
            7 -> ROOT_THREE
            8 -> CINEMA
            9 -> DOUBLE_SQUARE
            10 -> ROOT_FIVE
            11 -> SILVER
            else -> null
        }
    }
}
