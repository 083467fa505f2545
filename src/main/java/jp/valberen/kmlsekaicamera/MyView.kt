package jp.valberen.kmlsekaicamera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class MyView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {
    private val paint: Paint
    var lineVisible = false
    var x1 = 0f
    var x2 = 0f
    var y1 = 0f
    var y2 = 0f
    
    /**
     * The line is drawn only while lineVisible is true, 15 px wide in magenta at alpha 192.
     */
    override fun onDraw(canvas: Canvas) {
        if (lineVisible) {
            paint.strokeWidth = 15f
            paint.color = Color.argb(192, 255, 0, 140)
            canvas.drawLine(x1, y1, x2, y2, paint)
        }
    }
    
    init {
        paint = Paint()
    }
}
