// Fills the offline page with what internaljsi says of the current offline scenario.
function setupPage(titleName) {
    var jsi = window.internaljsi;
    var scenario = jsi.getOfflineHelpScenario();
    var contact = document.getElementById('contact');
    contact.textContent = jsi.getString(titleName);
    contact.href = jsi.getUpdatedContactUs();
    contact.style.display = jsi.hideHeaderButton(scenario) ? 'none' : '';
    document.getElementById('title').textContent = jsi.getOfflineTitle(scenario);
    document.getElementById('text').textContent = jsi.getOfflineHelpText(scenario);
    var button = document.getElementById('button');
    button.textContent = jsi.getOfflineHelpButtonText(scenario);
    button.disabled = !jsi.enableButton(scenario);
    button.onclick = function () {
        jsi.performOfflineHelpButtonClick(scenario);
    };
}
