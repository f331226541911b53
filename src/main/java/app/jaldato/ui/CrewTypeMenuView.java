package app.jaldato.ui;

import android.content.Context;

import app.jaldato.JaldaToRepository;
import app.ui.base.CrewGroupPagerView;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import java.util.List;

import crewtypes.CrewTypeManager;

import events.OrderEvent;

/**
 * Меню выбора специального транспорта: пейджер групп ТС.
 */
public class CrewTypeMenuView extends CrewGroupPagerView {

    // ── конструкторы ──────────────────────────────────────────────────────────

    public CrewTypeMenuView(Context context) {
        super(context);
        setupPager();
    }

    /**
     * Сохраняем спецтранспорт текущей страницы в репозиторий и сбрасываем выбор.
     */
    public void clearSelectedCrewType() {
        // -1 means no page. Only a real page is looked up and saved to the repository.
        if (currentPage >= 0) {
            findSpecialCrewType();

            // Only a special-transport crew type is added. Pending is raised only when an item was
            // actually added.
            if (selectedCrewType != null) {
                JaldaToRepository.getInstance().addTransportItem(selectedCrewType.getCrewTypeId());
                JaldaToRepository.getInstance().setPending(true);
            }
        }

        // The reset runs whether or not anything was saved. A second call without onContentReady in
        // between saves nothing.
        selectedCrewType = null;
        currentPage = -1;
    }

    /**
     * Выбор специального транспорта: уведомляем слушателя, если действие доступно.
     */
    public boolean selectJaldaTo() {
        if (listener != null && isActionAllowed()) {
            listener.onCrewSelected(OrderEvent.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            return true;
        }
        return false;
    }

    // Ищет на текущей странице ТС со свойством "спецтранспорт".
    private void findSpecialCrewType() {
        List<CrewType> crewTypes = CrewTypeManager.getInstance().getCrewTypes(false);

        selectedCrewType = null;

        // currentPage indexes the crew type list directly. A page past the end leaves nothing
        // selected.
        if (crewTypes != null && currentPage < crewTypes.size()) {
            selectedCrewType = crewTypes.get(currentPage);

            if ((selectedCrewType == null) || !selectedCrewType.isJaldaTo()) {
                selectedCrewType = null;
            }
        }
    }

    @Override
    public void onContentReady() {
        // Stores the visible page so that a later clearSelectedCrewType saves that page's crew
        // type.
        currentPage = pager.getCurrentItem();
        selectedCrewType = null;

        refreshCrewTypes();
    }

    private void refreshCrewTypes() {
        List<CrewType> sourceCrewTypes = CrewTypeManager.getInstance().getCrewTypes(false);

        if (sourceCrewTypes == null) {
            return;
        }

        pagerAdapter.setCrewTypes(sourceCrewTypes);

        // Indicator tabs are linked to the pager only when there is at least one crew type.
        if ((indicator != null) && (sourceCrewTypes.size() > 0)) {
            indicator.setupWithViewPager(pager, true);
        }

        pagerAdapter.notifyDataSetChanged();
        styleIndicatorTabs();
    }
}
