/*
 * Builds and shows the player's bottom sheets: a two-tab Synopsis/Episodes sheet, plus playback
 * speed, playback settings and quality pickers. Each public builder assembles a view tree and
 * hands it to present, which replaces any open sheet with a new BottomSheetDialog. The dialog, the
 * active flag and the list of running episode animations are shared state across the builders.
 * Hosts call pause and resume to stop and restart those animations, and read onDismiss to learn
 * when a sheet closes. Drama data, the current episode number and the catalog are read through the
 * constructor's lambdas and objects each time a view is built, so they stay current.
 */
package com.valnelia.app

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * drama and currentEpisode are functions rather than values, so every bind reads fresh data, and
 * chooseEpisode and navigate hand user choices back to the host.
 */
internal class PlayerSheets(
    private val activity:Activity,
    private val catalog:Catalog,private val drama:()->Drama,private val currentEpisode:()->Int,
    private val chooseEpisode:(Int)->Unit,private val navigate:(String)->Unit
){ private val uiKit=UiKit(activity); private var dialog:BottomSheetDialog?=null
 /**
  * Every equalizer made while binding the episode grid is added to animations so that pause,
  * resume and dismissal reach it; the list grows with each bind until the dialog's dismiss
  * listener clears it. active tells a newly attached equalizer whether it may start playing.
  */
 private val animations=mutableListOf<LottieAnimationView>(); private var active=true
 /**
  * Called from the dialog's dismiss listener, so it also runs when present closes an open sheet to
  * show another.
  */
 var onDismiss:()->Unit={}
 private var pipEnabled=true
 /**
  * True only while a dialog exists and reports itself as showing; false once dismiss has cleared
  * it.
  */
 fun isShowing()=dialog?.isShowing==true
 /**
  * The first four radii are the x/y pairs for the top-left and top-right corners, so only the top
  * edge is rounded and the bottom stays square against the screen edge.
  */
 private fun rounded()=GradientDrawable().apply{setColor(0xFF171717.toInt());cornerRadii=floatArrayOf(uiKit.dp(15).toFloat(),uiKit.dp(15).toFloat(),uiKit.dp(15).toFloat(),uiKit.dp(15).toFloat(),0f,0f,0f,0f)}
 /**
  * height is read as a dp amount when zero or more; negative values such as WRAP_CONTENT (-2) or
  * MATCH_PARENT (-1) pass through as layout constants.
  */
 private fun present(body:View,height:Int=ViewGroup.LayoutParams.WRAP_CONTENT){
  // Closing the previous dialog first keeps at most one sheet open, and active is reset so the new
  // sheet's animations may play even if the old one was paused.
  dismiss(); active=true
  val d=BottomSheetDialog(activity); dialog=d
  d.setContentView(body,ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,if(height>=0)uiKit.dp(height)else height))
  // The sheet container is made transparent so the body's own rounded background shows, and it
  // opens fully expanded with the collapsed state skipped.
  d.setOnShowListener{d.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)?.let{sheet->sheet.setBackgroundColor(Color.TRANSPARENT);BottomSheetBehavior.from(sheet).apply{skipCollapsed=true;state=BottomSheetBehavior.STATE_EXPANDED}}}
  // The identity check keeps a late dismiss callback from an old dialog from clearing a newer one
  // that present has already stored; all tracked animations are cancelled and dropped with the
  // sheet.
  d.setOnDismissListener{if(dialog===d)dialog=null; animations.forEach{it.cancelAnimation()};animations.clear();onDismiss()}
  // Window styling is applied after show, giving a 0.6 dim behind the sheet and a navigation bar
  // in uiKit.ink.
  d.show(); d.window?.decorView?.let(ScrollChrome::attach); d.window?.apply{setDimAmount(.6f);navigationBarColor=uiKit.ink}
 }
 /**
  * Safe to call with no sheet open; the field is cleared at once rather than waiting for the
  * dismiss listener.
  */
 fun dismiss(){dialog?.dismiss();dialog=null}
 fun pause(){active=false;animations.forEach{it.pauseAnimation()}}
 /**
  * Resuming is posted and then checks active and attachment again, because pause may arrive, or a
  * cell may be detached, before the posted step runs.
  */
 fun resume(){active=true;animations.forEach{a->a.post{if(active&&a.isAttachedToWindow)a.resumeAnimation()}}}
 /**
  * Adds a 24-unit close button to the top-end corner, with the given top margin and a 12-unit
  * right margin; a tap closes whichever sheet is current.
  */
 private fun closeIcon(parent:FrameLayout,top:Int=12)=parent.addView(uiKit.image("reference/ic_introduce_dialog_close.png","Close sheet").apply{setOnClickListener{dismiss()}},FrameLayout.LayoutParams(uiKit.dp(24),uiKit.dp(24),Gravity.END or Gravity.TOP).apply{topMargin=uiKit.dp(top);rightMargin=uiKit.dp(12)})
 /**
  * A bare holder around a FrameLayout that every bind empties and refills, so no per-row state
  * survives recycling.
  */
 private class PageHolder(val frame:FrameLayout):RecyclerView.ViewHolder(frame)
 /**
  * initialTab 0 opens Synopsis and the default 1 opens Episodes.
  */
 fun content(initialTab:Int=1){
  // The background panel starts 8 units down, so a thin transparent strip sits above the rounded
  // top.
  val layout=FrameLayout(activity); layout.addView(View(activity).apply{background=rounded()},FrameLayout.LayoutParams(-1,-1).apply{topMargin=uiKit.dp(8)})
  val tabs=uiKit.row(); val titles=listOf("Synopsis","Episodes"); val texts=mutableListOf<TextView>(); val bars=mutableListOf<View>()
  val pager=ViewPager2(activity).apply{offscreenPageLimit=1;overScrollMode=View.OVER_SCROLL_NEVER}
  titles.forEachIndexed{index,title->val tab=FrameLayout(activity);val label=uiKit.text(title,14,true).apply{gravity=Gravity.CENTER;setPadding(uiKit.dp(12),0,uiKit.dp(12),0);setSingleLine(true);TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this,10,14,1,TypedValue.COMPLEX_UNIT_SP);setOnClickListener{pager.setCurrentItem(index,true)}}.also{tab.addView(it,FrameLayout.LayoutParams(uiKit.dp(120),-1))}
   val bar=View(activity).apply{background=uiKit.shape(Color.WHITE,2)};tab.addView(bar,FrameLayout.LayoutParams(uiKit.dp(18),uiKit.dp(2),Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL));texts+=label;bars+=bar;tabs.addView(tab,LinearLayout.LayoutParams(uiKit.dp(120),uiKit.dp(36)))}
  // Tabs sit 14 units from the top and 36 tall; the pager starts at 60, just below them.
  layout.addView(tabs,FrameLayout.LayoutParams(-2,uiKit.dp(36),Gravity.TOP).apply{topMargin=uiKit.dp(14)}); layout.addView(pager,FrameLayout.LayoutParams(-1,-1).apply{topMargin=uiKit.dp(60)})
  closeIcon(layout,20)
  // There are always two pages, and each bind builds its page afresh: synopsis at position 0,
  // episodes otherwise.
  pager.adapter=object:RecyclerView.Adapter<PageHolder>(){override fun getItemCount()=2;override fun onCreateViewHolder(parent:ViewGroup,type:Int)=PageHolder(FrameLayout(activity).apply{layoutParams=ViewGroup.LayoutParams(-1,-1)})
   override fun onBindViewHolder(holder:PageHolder,position:Int){holder.frame.removeAllViews();holder.frame.addView(if(position==0)synopsis()else episodes(),FrameLayout.LayoutParams(-1,-1))}}
  // The selected tab gets white text and a visible underline; the others turn gray and their
  // underline is hidden but keeps its space.
  pager.registerOnPageChangeCallback(object:ViewPager2.OnPageChangeCallback(){override fun onPageSelected(position:Int){texts.forEachIndexed{i,v->v.setTextColor(if(i==position)Color.WHITE else 0xFFB3B3B3.toInt())};bars.forEachIndexed{i,v->v.visibility=if(i==position)View.VISIBLE else View.INVISIBLE}}})
  // Tab colors are also set right after the jump, so the header is correct even before any page
  // callback arrives.
  present(layout,432); pager.setCurrentItem(initialTab,false); texts.forEachIndexed{i,v->v.setTextColor(if(i==initialTab)Color.WHITE else 0xFFB3B3B3.toInt())}; bars.forEachIndexed{i,v->v.visibility=if(i==initialTab)View.VISIBLE else View.INVISIBLE}}
 /**
  * Episodes are grouped in pages of 50, with at least one episode counted: 120 episodes give
  * (120+49)/50 = 3 pages.
  */
 private fun episodes():View{val box=uiKit.column();val header=uiKit.row().apply{setPadding(uiKit.dp(6),0,uiKit.dp(6),0)};val total=drama().episodes.coerceAtLeast(1);val pages=(total+49)/50
 // Five columns, with 12.5 × density side padding; each cell adds its own 3.5 × density margins.
 val grid=RecyclerView(activity).apply{layoutManager=GridLayoutManager(context,5);setPadding(context.resources.displayMetrics.density.times(12.5f).toInt(),0,context.resources.displayMetrics.density.times(12.5f).toInt(),0);clipToPadding=false;isVerticalScrollBarEnabled=false;overScrollMode=View.OVER_SCROLL_NEVER}
 // The starting page holds the current episode: episode 73 gives (73-1)/50 = 1, the 51–100 page.
 val texts=mutableListOf<TextView>();var tab=((currentEpisode()-1)/50)
 (0 until pages).forEach{i->if(i>0)header.addView(View(activity).apply{setBackgroundColor(0xFF555555.toInt())},LinearLayout.LayoutParams(1,uiKit.dp(12)));val start=i*50+1;uiKit.text("$start - ${minOf(total,i*50+50)}",12,true).apply{gravity=Gravity.CENTER;setOnClickListener{tab=i;render(tab,total,grid,texts)}}.also{texts+=it;header.addView(it,LinearLayout.LayoutParams(uiKit.dp(56),uiKit.dp(35)))}}
 val scroll=HorizontalScrollView(activity).apply{isHorizontalScrollBarEnabled=false;isVerticalScrollBarEnabled=false;scrollIndicators=0;overScrollMode=View.OVER_SCROLL_NEVER;addView(header)};uiKit.add(box,scroll,35)
 uiKit.add(box,grid,0,1f);render(tab,total,grid,texts);return box}
 // Fills the grid with the 50-episode page [tab] and highlights its label.
 private fun render(tab:Int,total:Int,grid:RecyclerView,texts:List<TextView>){
  // For tab 2 with 120 episodes, first is 101 and last is min(120, 150) = 120, so the grid holds
  // 20 cells.
  val first=tab*50+1; val last=minOf(total,first+49)
  // A new adapter is set on each render rather than the old one being updated, so every cell is
  // rebuilt for the chosen page.
  grid.adapter=object:RecyclerView.Adapter<PageHolder>(){override fun getItemCount()=last-first+1
   override fun onCreateViewHolder(parent:ViewGroup,type:Int)=PageHolder(FrameLayout(activity).apply{layoutParams=RecyclerView.LayoutParams(-1,uiKit.dp(55))})
   // The cell for the current episode is marked selected and outlined in pink; a tap closes the
   // sheet before passing the episode number to chooseEpisode.
   override fun onBindViewHolder(holder:PageHolder,position:Int){val number=first+position;holder.frame.removeAllViews();val cell=FrameLayout(activity).apply{contentDescription="Episode $number";isSelected=number==currentEpisode();background=uiKit.shape(Color.TRANSPARENT,6,if(isSelected)uiKit.pink else 0x29FFFFFF);setOnClickListener{dismiss();chooseEpisode(number)}};holder.frame.addView(cell,FrameLayout.LayoutParams(-1,uiKit.dp(48)).apply{val m=activity.resources.displayMetrics.density.times(3.5f).toInt();leftMargin=m;rightMargin=m;topMargin=m})
    // The current episode shows a looping equalizer in place of its number; it plays on attach
    // only while the sheets are active and pauses on detach.
    if(number==currentEpisode()){val equalizer=LottieAnimationView(activity).apply{setAnimation("reference/episode.json");repeatCount=LottieDrawable.INFINITE;importantForAccessibility=View.IMPORTANT_FOR_ACCESSIBILITY_NO;addOnAttachStateChangeListener(object:View.OnAttachStateChangeListener{override fun onViewAttachedToWindow(v:View){if(active)playAnimation()}override fun onViewDetachedFromWindow(v:View){pauseAnimation()}})};animations+=equalizer;cell.addView(equalizer,FrameLayout.LayoutParams(uiKit.dp(20),uiKit.dp(20),Gravity.CENTER))}else cell.addView(uiKit.text(number.toString(),15,true,0xE6FFFFFF.toInt()).apply{gravity=Gravity.CENTER},FrameLayout.LayoutParams(-1,-1))
    // Every episode at or above lockedFrom also gets a lock badge in its top-end corner.
    if(number>=drama().lockedFrom)cell.addView(uiKit.image("reference/ic_episode_lock.png","Locked episode"),FrameLayout.LayoutParams(uiKit.dp(17),uiKit.dp(13),Gravity.END or Gravity.TOP))}
  };texts.forEachIndexed{i,v->v.setTextColor(if(i==tab)Color.WHITE else 0xFFB3B3B3.toInt());v.isSelected=i==tab}}
 /**
  * The header holds a 75×100 cropped poster, with the title, view count and tags to its right,
  * starting 102 units in.
  */
 private fun synopsis():View{val d=drama();val box=uiKit.column();val head=FrameLayout(activity);head.addView(uiKit.poster(d.cover,d.title).apply{scaleType=ImageView.ScaleType.CENTER_CROP;background=uiKit.shape(uiKit.panel,10);clipToOutline=true},FrameLayout.LayoutParams(uiKit.dp(75),uiKit.dp(100)).apply{leftMargin=uiKit.dp(15);topMargin=uiKit.dp(4)})
 // The view-count line and its gap are added only when views is not blank, and at most three tags
 // are shown.
 val details=uiKit.column();uiKit.add(details,uiKit.content(d.title,13,true).apply{maxLines=2});uiKit.gap(details,4);if(d.views.isNotBlank()){uiKit.add(details,uiKit.text("${d.views} Views",11,false,0xFFB3B3B3.toInt()));uiKit.gap(details,6)};val tagRow=uiKit.row();d.tags.take(3).forEach{tagRow.addView(uiKit.text(it,12).apply{background=uiKit.shape(0xFF303030.toInt(),3);setPadding(uiKit.dp(5),uiKit.dp(1),uiKit.dp(5),uiKit.dp(1))},LinearLayout.LayoutParams(-2,-2).apply{marginEnd=uiKit.dp(6)})};uiKit.add(details,tagRow);head.addView(details,FrameLayout.LayoutParams(-1,-2,Gravity.CENTER_VERTICAL).apply{leftMargin=uiKit.dp(102);rightMargin=uiKit.dp(12)});uiKit.add(box,head,119)
 // Until layout gives the view a width, the text is the raw description plus the translated
 // "More".
 var expanded=false;val description=uiKit.text("${d.description}  ${AppLanguage.t("More")}",12,false,0xFFB3B3B3.toInt()).apply{maxLines=2;ellipsize=TextUtils.TruncateAt.END;setLineSpacing(uiKit.dp(2).toFloat(),1f);setPadding(uiKit.dp(15),0,uiKit.dp(15),0)}
 // Tapping toggles between the full description ending in "Less" and the two-line compact form;
 // the first compact pass is posted so the view has been measured.
 description.setOnClickListener{expanded=!expanded;description.maxLines=if(expanded)Int.MAX_VALUE else 2;if(expanded)description.text="${d.description}  ${AppLanguage.t("Less")}"else compactSynopsis(description,d)};description.post{compactSynopsis(description,d)};uiKit.add(box,description)
 // These two rows exist only for one drama id; each avatar shows the first letter of every
 // space-separated word of the name, and tapping a row closes the sheet and navigates to "actor".
 uiKit.gap(box,15); if(d.id=="reference-blind-date")listOf(Triple("Faith Orta","Jessica Grant","7 Series"),Triple("Jackson Tiller","James Parker","6 Series")).forEach{(name,role,count)->val row=uiKit.row().apply{setPadding(uiKit.dp(15),0,uiKit.dp(15),0);setOnClickListener{dismiss();navigate("actor")}};row.addView(uiKit.text(name.split(' ').map{it.first()}.joinToString(""),13,true).apply{gravity=Gravity.CENTER;background=uiKit.shape(0xFF393939.toInt(),40)},LinearLayout.LayoutParams(uiKit.dp(40),uiKit.dp(40)));val column=uiKit.column().apply{setPadding(uiKit.dp(10),0,0,0)};uiKit.add(column,uiKit.text(name,13));uiKit.gap(column,3);uiKit.add(column,uiKit.text(role,11,false,uiKit.gray));row.addView(column,LinearLayout.LayoutParams(0,-2,1f));row.addView(uiKit.text(count,12,false,uiKit.gray));row.addView(uiKit.text(" ›",22,false,uiKit.gray));uiKit.add(box,row,56)}
 uiKit.add(box,uiKit.text("More like this",17,true).apply{gravity=Gravity.CENTER_VERTICAL;setPadding(uiKit.dp(15),0,0,0)},35)
 // Suggestions are the first two catalog dramas other than the current one, shown as equal-width
 // columns with 215-unit posters.
 val more=uiKit.row().apply{setPadding(uiKit.dp(15),0,uiKit.dp(15),0);gravity=Gravity.TOP};catalog.dramas.filter{it.id!=d.id}.take(2).forEach{c->val item=uiKit.column().apply{setPadding(0,0,uiKit.dp(8),0)};uiKit.add(item,uiKit.poster(c.cover,c.title).apply{scaleType=ImageView.ScaleType.CENTER_CROP},215);uiKit.gap(item,8);uiKit.add(item,uiKit.text(c.title,12,true).apply{maxLines=2});more.addView(item,LinearLayout.LayoutParams(0,-2,1f))};uiKit.add(box,more);return uiKit.scroll(box)}
 // Cuts the description to two lines that end with a white "More".
 private fun compactSynopsis(view:TextView,drama:Drama){if(view.width<=0)return;val text=drama.description.trim();val width=view.width-view.paddingLeft-view.paddingRight;val full=StaticLayout.Builder.obtain(text,0,text.length,view.paint,width).setIncludePad(false).setLineSpacing(uiKit.dp(2).toFloat(),1f).build();if(full.lineCount<=2)view.text=text else{val start=full.getLineStart(1);var end=full.getLineEnd(1).coerceAtMost(text.length);while(end>start&&view.paint.measureText(text.substring(start,end).trimEnd()+"…  "+AppLanguage.t("More"))>width)end--;view.text=SpannableString("${text.take(end).trimEnd()}…  ${AppLanguage.t("More")}").apply{setSpan(ForegroundColorSpan(Color.WHITE),length-AppLanguage.t("More").length,length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)}}}
 /**
  * Seven fixed speeds are listed from fastest to slowest; the one equal to selected gets a check
  * icon, and a tap applies the choice and then closes the sheet.
  */
 fun speed(selected:String,choose:(String)->Unit){val layout=FrameLayout(activity);layout.background=rounded();layout.addView(uiKit.text("Playback speed",14,true).apply{gravity=Gravity.CENTER},FrameLayout.LayoutParams(-1,uiKit.dp(34)).apply{topMargin=uiKit.dp(12);leftMargin=uiKit.dp(40);rightMargin=uiKit.dp(40)});closeIcon(layout,15);val box=uiKit.column();listOf("3.0x","2.0x","1.5x","1.25x","1.0x","0.75x","0.5x").forEachIndexed{i,s->if(i>0)uiKit.gap(box,8);val row=FrameLayout(activity).apply{isSelected=s==selected;setOnClickListener{choose(s);dismiss()}};row.addView(uiKit.text(s,13).apply{gravity=Gravity.CENTER_VERTICAL},FrameLayout.LayoutParams(-1,-1).apply{leftMargin=uiKit.dp(12)});if(s==selected)row.addView(uiKit.image("reference/ic_edit_selected.png"),FrameLayout.LayoutParams(uiKit.dp(23),uiKit.dp(23),Gravity.END or Gravity.CENTER_VERTICAL).apply{rightMargin=uiKit.dp(12)});uiKit.add(box,row,46)};layout.addView(box,FrameLayout.LayoutParams(-1,-2).apply{topMargin=uiKit.dp(60);leftMargin=uiKit.dp(12);rightMargin=uiKit.dp(12)});present(layout,442)}
 /**
  * Builds a 122-unit sheet with a title, its own close icon and one picture-in-picture row.
  */
 fun settings(){val layout=FrameLayout(activity);layout.background=rounded();layout.addView(uiKit.text("Playback settings",14,true).apply{gravity=Gravity.CENTER},FrameLayout.LayoutParams(-1,uiKit.dp(50)));layout.addView(uiKit.image("reference/ic_pip_switch_close.webp","Close sheet").apply{setOnClickListener{dismiss()}},FrameLayout.LayoutParams(uiKit.dp(23),uiKit.dp(23),Gravity.END).apply{topMargin=uiKit.dp(15);rightMargin=uiKit.dp(12)});val row=uiKit.row().apply{background=uiKit.shape(0xFF222222.toInt(),8);setPadding(uiKit.dp(12),0,uiKit.dp(12),0)}
 // The switch starts off and cannot be toggled, with a pink track tint for the checked state and
 // gray otherwise.
 row.addView(uiKit.image("reference/ic_pip_switch.webp"),LinearLayout.LayoutParams(uiKit.dp(24),uiKit.dp(24)).apply{marginEnd=uiKit.dp(8)});row.addView(uiKit.text("Picture in picture (unavailable)",13),LinearLayout.LayoutParams(0,-2,1f));val switch=Switch(activity).apply{isChecked=false;isEnabled=false;showText=false;contentDescription="Picture in picture";thumbTintList=ColorStateList.valueOf(Color.WHITE);trackTintList=ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked),intArrayOf()), intArrayOf(uiKit.pink,0xFF555555.toInt()));setOnCheckedChangeListener{_,checked->pipEnabled=checked}};row.addView(switch,LinearLayout.LayoutParams(uiKit.dp(54),uiKit.dp(27)));layout.addView(row,FrameLayout.LayoutParams(-1,uiKit.dp(56)).apply{topMargin=uiKit.dp(58);leftMargin=uiKit.dp(12);rightMargin=uiKit.dp(12)});present(layout,122)}
 /**
  * Each quality value gets an equal-width cell, with the selected one in pink text and border; the
  * VIP badge is added only to "1080p" and only when ProductFeatures.monetizationEnabled is set.
  */
 fun quality(selected:String,values:List<String> = listOf("Auto"),choose:(String)->Unit){val layout=FrameLayout(activity);layout.background=rounded();layout.addView(uiKit.text("Current Quality",14,true).apply{gravity=Gravity.CENTER},FrameLayout.LayoutParams(-1,uiKit.dp(22)).apply{topMargin=uiKit.dp(12)});closeIcon(layout,12);val row=uiKit.row();values.forEach{q->val cell=FrameLayout(activity);cell.addView(uiKit.text(q,14,true,if(selected==q)uiKit.pink else Color.WHITE).apply{gravity=Gravity.CENTER;background=uiKit.shape(0xFF252525.toInt(),8,if(selected==q)uiKit.pink else 0xFF333333.toInt());isSelected=selected==q;setOnClickListener{choose(q);dismiss()}},FrameLayout.LayoutParams(-1,-1));if(ProductFeatures.monetizationEnabled&&q=="1080p")cell.addView(uiKit.image("reference/play_resolution_vip_icon.png","VIP quality"),FrameLayout.LayoutParams(uiKit.dp(30),uiKit.dp(15),Gravity.END or Gravity.TOP));row.addView(cell,LinearLayout.LayoutParams(0,uiKit.dp(54),1f).apply{leftMargin=uiKit.dp(4);rightMargin=uiKit.dp(4)})};layout.addView(row,FrameLayout.LayoutParams(-1,uiKit.dp(54)).apply{topMargin=uiKit.dp(57);leftMargin=uiKit.dp(8);rightMargin=uiKit.dp(8)});present(layout,130)}}
